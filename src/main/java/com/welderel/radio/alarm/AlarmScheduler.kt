/*
 * Turns AlarmSettings into one pending AlarmManager alarm. schedule asks AlarmSchedule for the
 * next trigger time and arms a broadcast to AlarmReceiver, which calls schedule again after
 * firing, so only one future occurrence is pending at a time. Both PendingIntents use one request
 * code, so re-scheduling replaces the earlier alarm instead of adding another.
 */
package com.welderel.radio.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.welderel.radio.MainActivity
import com.welderel.radio.data.AlarmSchedule
import com.welderel.radio.data.AlarmSettings
import java.util.Calendar

/**
 * Arms/cancels the station-alarm with [AlarmManager]. Uses `setAlarmClock`
 * where exact alarms are permitted so the alarm fires even in Doze, and
 * degrades to a slightly-inexact wakeup alarm when exact scheduling is not
 * granted.
 */
object AlarmScheduler {

    /**
     * A fixed value keeps each PendingIntent's identity stable across calls, which is what lets
     * cancel and re-schedule match the armed alarm.
     */
    private const val REQUEST_CODE = 4711

    fun schedule(context: Context, alarm: AlarmSettings) {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        val trigger = AlarmSchedule.nextTrigger(
            Calendar.getInstance(),
            alarm.hour,
            alarm.minute,
            alarm.days,
        )
        val pending = alarmIntent(context)

        // On Android 12 and up, setAlarmClock needs the exact-alarm grant; without it the wakeup
        // may be deferred slightly but still runs while the device is idle.
        if (canUseExactAlarms(manager)) {
            manager.setAlarmClock(AlarmManager.AlarmClockInfo(trigger, showIntent(context)), pending)
        } else {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending)
        }
    }

    fun cancel(context: Context) {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        manager.cancel(alarmIntent(context))
        manager.cancel(showIntent(context))
    }

    /**
     * Below Android 12 (S) exact alarms need no grant, so the check short-circuits to true.
     */
    fun canUseExactAlarms(manager: AlarmManager): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()

    private fun alarmIntent(context: Context): PendingIntent {
        // The action lets AlarmReceiver tell a real alarm from other deliveries.
        val intent = Intent(context, AlarmReceiver::class.java).setAction(AlarmReceiver.ACTION_ALARM)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** What opens when the user taps the alarm-clock indicator in the status bar. */
    private fun showIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        return PendingIntent.getActivity(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
