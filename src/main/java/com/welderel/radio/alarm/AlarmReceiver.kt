/*
 * Handles the alarm broadcast: it reads the saved alarm from Prefs, starts playback of its station
 * when the action is ACTION_ALARM, then passes the same settings back to AlarmScheduler so the
 * next trigger is armed.
 */
package com.welderel.radio.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.welderel.radio.RadioPlaybackService
import com.welderel.radio.data.Prefs

/**
 * Fired by [AlarmManager] at the configured time. It re-arms itself for the
 * next repeat day and kicks playback of the alarm station.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val alarm = Prefs(context).alarm
        // A disabled alarm neither plays nor re-arms; any other action only re-arms.
        if (!alarm.enabled) return

        if (intent.action == ACTION_ALARM) {
            alarm.station?.let { RadioPlaybackService.startAlarm(context, it) }
        }

        // Re-arm for the next occurrence (handles repeating days too).
        AlarmScheduler.schedule(context, alarm)
    }

    companion object {
        const val ACTION_ALARM = "com.welderel.radio.action.ALARM"
    }
}
