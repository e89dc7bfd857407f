/*
 * Client-side checks of the account and contact forms. Each returns the messages of every failed
 * check in form order; callers show the first one. An empty list means the form may be sent.
 */
package com.welderel.radio.data

object Validation {
    private const val MIN_PASSWORD = 8
    private val EMAIL = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")

    fun isEmail(email: String): Boolean = EMAIL.matches(email.trim())

    fun profile(username: String, email: String): List<String> = buildList {
        if (username.isBlank()) add("Enter a username.")
        else if (username.trim().length < 3) add("Username must be at least 3 characters.")
        if (email.isBlank()) add("Enter your email address.")
        else if (!isEmail(email)) add("Enter a valid email address.")
    }

    fun password(current: String, newPassword: String, confirm: String): List<String> = buildList {
        if (current.isEmpty()) add("Enter your current password.")
        addAll(newPassword(newPassword, confirm))
    }

    fun registration(username: String, email: String, password: String, confirm: String): List<String> =
        profile(username, email) + newPassword(password, confirm)

    fun contact(name: String, email: String, subject: String, message: String): List<String> = buildList {
        if (name.isBlank()) add("Enter your name.")
        if (email.isBlank()) add("Enter your email address.")
        else if (!isEmail(email)) add("Enter a valid email address.")
        if (subject.isBlank()) add("Enter a subject.")
        if (message.isBlank()) add("Enter a message.")
    }

    private fun newPassword(password: String, confirm: String): List<String> = buildList {
        if (password.length < MIN_PASSWORD) add("Password must be at least $MIN_PASSWORD characters.")
        if (password != confirm) add("Passwords do not match.")
    }
}
