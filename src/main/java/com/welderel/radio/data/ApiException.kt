package com.welderel.radio.data

import java.io.IOException

/** A failed API request with its status code. */
class ApiException(val status: Int, override val message: String) : IOException(message) {

    /** True for status 401 (unauthorized). */
    val isAuthError: Boolean get() = status == 401
}
