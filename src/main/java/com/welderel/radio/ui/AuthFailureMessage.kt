/*
 * Turns a sign-in failure into user text. An ApiException is mapped by its status (0, 404,
 * 500–599); any other case uses the exception message or a fallback.
 */
package com.welderel.radio.ui

import com.welderel.radio.data.ApiException

fun authFailureMessage(e: Throwable): String = when {
    e is ApiException && e.status == 0 -> "Could not reach the station network. Check your connection and try again."
    e is ApiException && e.status == 404 -> "The website has not been updated for Google sign-in yet. Sign in with your username and password for now."
    e is ApiException && e.status in 500..599 -> "The website had a problem. Try again in a moment."
    else -> e.message ?: "Sign-in failed."
}
