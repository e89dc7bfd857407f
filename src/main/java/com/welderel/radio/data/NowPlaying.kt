/*
 * Exposes the current title as a read-only StateFlow that only set can change.
 */
package com.welderel.radio.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// "Now Playing" dedah untuk UI. tajuk kosong jadi null.
object NowPlaying {
    private val _title = MutableStateFlow<String?>(null)
    val title: StateFlow<String?> = _title

    fun set(value: String?) {
        // Titles that hold only whitespace also become null.
        _title.value = value?.takeIf { it.isNotBlank() }
    }
}
