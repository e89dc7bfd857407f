/*
 * Lists the sort choices, and declaration order fixes each constant's ordinal, with NONE at 0.
 */
package com.welderel.radio.ui.screens

enum class SortMode { NONE, AZ, COUNTRY }
