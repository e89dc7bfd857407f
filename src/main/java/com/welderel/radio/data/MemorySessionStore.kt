/*
 * Each instance keeps its own token, and read returns null until write is first called.
 */
package com.welderel.radio.data

// simpan sesi dalam memory je. hilang bila proses mati.
class MemorySessionStore : SessionStore {
    private var value: String? = null
    override fun read(): String? = value
    override fun write(value: String) {
        this.value = value
    }
}
