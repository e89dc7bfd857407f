/*
 * The signed-in account as the site reports it; initial and isAdmin are derived for the screens.
 */
package com.welderel.radio.data

data class User(
    val id: Int,
    val username: String,
    val email: String,
    val role: String,
    val avatar: String,
) {
    /** First letter of the username, upper-cased, shown in place of an avatar. */
    val initial: String
        get() = username.trim().firstOrNull()?.uppercase() ?: "?"

    val isAdmin: Boolean
        get() = role.equals("admin", ignoreCase = true)
}
