/*
 * Runs the wake-up alarm end to end on Robolectric. An enabled alarm is saved in Prefs, scheduled,
 * and fired through the shadow AlarmManager. The start intent it produces is then handed to the
 * playback service that RunningAppTest builds, and the test reads that service's wrapped player
 * and its foreground notification. A disabled alarm is sent straight to AlarmReceiver and must
 * neither start the service nor schedule anything.
 */
package com.welderel.radio

import android.app.AlarmManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.session.MediaSession
import com.welderel.radio.alarm.AlarmReceiver
import com.welderel.radio.alarm.AlarmScheduler
import com.welderel.radio.data.AlarmSettings
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.Station
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The wake-up alarm, against the playback service RunningAppTest builds. */
@RunWith(RobolectricTestRunner::class)
class AlarmTest : RunningAppTest() {
    /**
     * A getter, so each use shadows the AlarmManager of the current test's application.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val station = Station(7, "u7", "Wake FM", "http://127.0.0.1:9/wake", "", "Malaysia", "MY", "pop", "ms", "MP3", 128, 3)

    @Test
    fun firedAlarmPlaysItsStationOnTheAlarmStreamAndReArms() {
        val alarm = AlarmSettings(enabled = true, hour = 6, minute = 30, station = station)
        Prefs(app).alarm = alarm
        AlarmScheduler.schedule(app, alarm)
        // peekNextScheduledAlarm is null when nothing was scheduled, and the !! then fails the
        // test here; idling the main looper afterwards lets the receiver run.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()

        // The receiver started the service with the alarm; the service plays it on the alarm stream.
        val started = shadowOf(app).nextStartedService
        assertEquals(RadioPlaybackService::class.java.name, started.component?.className)
        // Robolectric does not run a started service by itself, so the recorded intent is
        // delivered to the service built by RunningAppTest, with flags 0 and startId 1.
        service.withIntent(started).startCommand(0, 1)
        // The session's player is a ForwardingPlayer; its wrappedPlayer is the underlying player
        // whose media item, audio usage and playWhenReady are checked.
        val player = (service.get().onGetSession(controller())!!.player as ForwardingPlayer).wrappedPlayer
        assertEquals(station.streamUrl, player.currentMediaItem?.mediaId)
        assertEquals(C.USAGE_ALARM, player.audioAttributes.usage)
        assertTrue(player.playWhenReady)
        assertEquals(station.name, shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        // And the next occurrence is armed, in the future.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun disabledAlarmNeitherPlaysNorReArms() {
        Prefs(app).alarm = AlarmSettings(enabled = false, station = station)
        // The broadcast goes straight to the receiver without any scheduling, so only the disabled
        // setting saved in Prefs can keep it from playing and re-arming.
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).setAction(AlarmReceiver.ACTION_ALARM))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    /**
     * A test-only ControllerInfo, passed to onGetSession to reach the service's session.
     */
    private fun controller() =
        MediaSession.ControllerInfo.createTestOnlyControllerInfo("test", 0, 0, 0, 0, false, Bundle.EMPTY)
}
