/*
 * Runs a sleep timer: wait, fade out, pause, reset the volume to 1, cancel the heartbeat and
 * now-playing jobs, and clear the timer from state.
 */
package com.welderel.radio.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun RadioViewModel.startSleep(minutes: Int) {
    val totalMillis = minutes * 60_000L
    // The volume fades out over the last 20 seconds of the timer.
    val fade = 20_000L
    // Only zero or fewer minutes come here, since one minute is already 60,000 ms. Five minutes
    // waits 280,000 ms, then fades.
    if (totalMillis <= fade) {
        fadeOut(totalMillis)
    } else {
        delay(totalMillis - fade)
        fadeOut(fade)
    }
    controller?.pause()
    controller?.volume = 1f
    heartbeatJob?.cancel()
    nowPlayingJob?.cancel()
    _state.update { state -> state.copy(sleepMinutes = null, sleepEndsAt = null, notice = "Sleep timer finished") }
}
