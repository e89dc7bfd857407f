/*
 * Receives the widgets' button broadcasts and acts on the playback session through a short-lived
 * MediaController: TOGGLE pauses the widget's station when that one plays, or else plays it
 * (loading it in place of whatever the session holds); NEXT skips ahead in the session. goAsync
 * keeps the receiver alive until the controller has connected and sent the command.
 */
package com.welderel.radio.widget

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.welderel.radio.RadioPlaybackService
import com.welderel.radio.data.StationCodec

class PlaybackCommandReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A receiver's own context may not bind services; the application context may.
        val app = context.applicationContext
        val pending = goAsync()
        val token = SessionToken(app, ComponentName(app, RadioPlaybackService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        future.addListener({
            runCatching { future.get() }.getOrNull()?.let { controller ->
                when (intent.action) {
                    ACTION_TOGGLE -> toggle(controller, intent.getStringExtra(EXTRA_STATION))
                    ACTION_NEXT -> controller.seekToNext()
                }
                controller.release()
            }
            pending.finish()
        }, ContextCompat.getMainExecutor(app))
    }

    private fun toggle(controller: MediaController, stationJson: String?) {
        val station = StationCodec.fromJson(stationJson)
        val loaded = station == null || controller.currentMediaItem?.mediaId == station.streamUrl
        // Playing means playback is wanted and hasn't ended, as RadioPlaybackService mirrors it.
        if (loaded && controller.playWhenReady && controller.playbackState != Player.STATE_ENDED) {
            controller.pause()
            return
        }
        // This widget's station is silent: start it, loading it unless it is already the loaded one.
        if (station != null && !loaded) {
            controller.setMediaItem(RadioPlaybackService.mediaItem(station))
        }
        controller.prepare()
        controller.play()
    }

    companion object {
        const val ACTION_TOGGLE = "com.welderel.radio.action.TOGGLE"
        const val ACTION_NEXT = "com.welderel.radio.action.NEXT"
        const val EXTRA_STATION = "widget_station"
    }
}
