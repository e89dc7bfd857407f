/*
 * Draws the home-screen widgets. RadioWidgetBase holds everything both styles share: each widget
 * shows the station WidgetIntents.station picks for it, read as playing only while Prefs says that
 * station's stream is the one playing, and its buttons carry the toggle, next and open intents
 * WidgetIntents builds. Removing a widget forgets its station. Each style only names its kind and
 * layout.
 */
package com.welderel.radio.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import com.welderel.radio.R
import com.welderel.radio.data.Prefs

/** Shared drawing and clean-up for one widget style, told apart by [kind] and [layout]. */
abstract class RadioWidgetBase(private val kind: String, private val layout: Int) : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, widgetIds: IntArray) {
        draw(context, manager, kind, layout, widgetIds)
    }

    override fun onDeleted(context: Context, widgetIds: IntArray) {
        val prefs = Prefs(context)
        widgetIds.forEach { prefs.clearWidgetStation(kind, it) }
    }

    companion object {
        /** Redraws every placed widget of [provider]'s style. */
        fun refresh(context: Context, provider: Class<out RadioWidgetBase>, kind: String, layout: Int) {
            // Devices without home-screen widgets have no manager.
            val manager = AppWidgetManager.getInstance(context) ?: return
            draw(context, manager, kind, layout, manager.getAppWidgetIds(ComponentName(context, provider)))
        }

        private fun draw(context: Context, manager: AppWidgetManager, kind: String, layout: Int, widgetIds: IntArray) {
            val prefs = Prefs(context)
            val playingStream = prefs.playingStream.takeIf { prefs.playing }
            for (widgetId in widgetIds) {
                val station = WidgetIntents.station(context, kind, widgetId)
                val playing = station != null && station.streamUrl == playingStream
                val views = RemoteViews(context.packageName, layout).apply {
                    setTextViewText(R.id.widget_title, station?.name ?: context.getString(R.string.app_name))
                    setTextViewText(
                        R.id.widget_subtitle,
                        context.getString(
                            when {
                                station == null -> R.string.widget_idle
                                playing -> R.string.widget_playing
                                else -> R.string.widget_paused
                            },
                        ),
                    )
                    setImageViewResource(
                        R.id.widget_toggle,
                        if (playing) R.drawable.ic_widget_pause else R.drawable.ic_widget_play,
                    )
                    setOnClickPendingIntent(R.id.widget_toggle, WidgetIntents.toggle(context, kind, widgetId, station))
                    setOnClickPendingIntent(R.id.widget_next, WidgetIntents.next(context, kind, widgetId))
                    setOnClickPendingIntent(R.id.widget_root, WidgetIntents.openApp(context, kind, widgetId))
                }
                manager.updateAppWidget(widgetId, views)
            }
        }
    }
}

/** The regular (wide) widget. */
class RadioWidgetProvider : RadioWidgetBase(KIND, R.layout.widget_radio) {
    companion object {
        /** As [WidgetConfigActivity] passes it. */
        const val KIND = "regular"

        fun refresh(context: Context) =
            RadioWidgetBase.refresh(context, RadioWidgetProvider::class.java, KIND, R.layout.widget_radio)
    }
}
