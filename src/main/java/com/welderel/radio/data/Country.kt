/*
 * A country code and name with its station count.
 */
package com.welderel.radio.data

data class Country(
    val code: String,
    val name: String,
    val stationCount: Int,
)
