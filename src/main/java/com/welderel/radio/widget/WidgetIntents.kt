/*
 * Builds the PendingIntents fired by widget taps. Toggle and next are broadcasts to
 * PlaybackCommandReceiver, and open launches MainActivity. Each intent carries a Uri holding the
 * kind, slot and widget id, and uses request code widgetId * 10 + slot. This keeps instances and
 * buttons from replacing each other's intents under FLAG_UPDATE_CURRENT. station() decides which
 * station a widget acts on.
 */
package com.welderel.radio.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.welderel.radio.MainActivity
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.Station
import com.welderel.radio.data.StationCodec

/**
 * Shared PendingIntent builders for the home-screen widgets. All tap → receiver actions carry
 * the owning widget's id in the Uri so each instance's intent is distinct.
 */
object WidgetIntents {

    /** Station a widget should act on: its per-instance pick, else the global default. */
    fun station(context: Context, kind: String, widgetId: Int): Station? {
        val prefs = Prefs(context)
        // An id of zero or below skips the per-instance lookup. A positive id with no saved pick
        // also falls back to the global default.
        return if (widgetId > 0) prefs.widgetStation(kind, widgetId) ?: prefs.lastStation
        else prefs.lastStation
    }

    /** Start/stop THIS widget's station (the station rides along as an extra). */
    fun toggle(context: Context, kind: String, widgetId: Int, station: Station?): PendingIntent =
        broadcast(context, kind, widgetId, slot = 1, action = "com.welderel.radio.action.TOGGLE", station = station)

    /** Broadcast the NEXT action for this widget. */
    fun next(context: Context, kind: String, widgetId: Int): PendingIntent =
        broadcast(context, kind, widgetId, slot = 2, action = "com.welderel.radio.action.NEXT", station = null)

    /** Launch the app; the Uri keeps each widget's intent distinct. */
    fun openApp(context: Context, kind: String, widgetId: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            data = Uri.parse("welderel://widget/$kind/open/$widgetId")
            // NEW_TASK is needed because the activity may be started from outside an activity
            // context. CLEAR_TOP reuses an existing MainActivity by removing the activities above
            // it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Slot 3 is the open button. For example, widget 7 gets 73, next to 71 for toggle and 72
        // for next.
        return PendingIntent.getActivity(
            context, widgetId * 10 + 3, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun broadcast(
        context: Context, kind: String, widgetId: Int, slot: Int,
        action: String, station: Station?,
    ): PendingIntent {
        val intent = Intent(context, PlaybackCommandReceiver::class.java).apply {
            this.action = action
            data = Uri.parse("welderel://widget/$kind/$slot/$widgetId")
            // Only toggle passes a station. next passes null, so its intent has no station extra.
            station?.let { putExtra("widget_station", StationCodec.toJson(it)) }
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
        // latest station JSON replaces an older one.
        return PendingIntent.getBroadcast(
            context, widgetId * 10 + slot, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
