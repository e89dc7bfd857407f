/*
 * Defines how the session token is stored; read returns null when nothing has been written yet.
 */
package com.welderel.radio.data

// simpanan token sesi.
interface SessionStore {
    fun read(): String?
    fun write(value: String)
}
