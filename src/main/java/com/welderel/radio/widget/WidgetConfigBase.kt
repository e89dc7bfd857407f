/*
 * Runs the configuration screen for one home-screen widget instance. It reads the widget id from
 * the launch intent and builds a station list from the saved default and the cached lists. It then
 * shows a picker. Saving stores the station under this kind and widget id, refreshes both widget
 * providers and reports success. Any other exit leaves the cancelled result that was set first.
 */
package com.welderel.radio.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.Station
import com.welderel.radio.data.StationCache
import com.welderel.radio.ui.theme.RadioTheme

/**
 * Base activity for per-widget configuration. Picks a station for THIS widget instance only;
 * other instances keep their own (or the default). Returns RESULT_OK with the widget id once a
 * station is saved; backing out leaves RESULT_CANCELED.
 *
 * Subclassed per widget style; all behaviour lives here via the [kind] discriminator.
 */
abstract class WidgetConfigBase(private val kind: String) : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID)
        // The cancelled result is set before anything else, so backing out or finishing early
        // tells the launcher the widget was not configured. It still carries the widget id.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        // Without an id there is no instance to configure, so the activity closes with that
        // cancelled result.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        val prefs = Prefs(this)
        // distinctBy keeps the first occurrence, so the saved default stays at the top even when
        // it also appears in a cached list.
        val cache = StationCache(this)
        // Picker list: current default + everything cached, deduped by id, capped at 60.
        val pickerStations = (listOfNotNull(prefs.lastStation) +
                cache.load("recent") + cache.load("popular") +
                cache.load("discover"))
            .distinctBy { it.id }.take(60)

        setContent {
            RadioTheme(darkTheme = isSystemInDarkTheme()) {
                // Both providers are refreshed on save whatever the kind, so the widget that was
                // just configured redraws with its new station.
                WidgetPicker(
                    stations = pickerStations,
                    selectedId = prefs.widgetStation(kind, widgetId)?.id,
                    onPick = { station ->
                        prefs.setWidgetStation(kind, widgetId, station)
                        RadioWidgetProvider.refresh(this)
                        RadioWidgetSquareProvider.refresh(this)
                        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                        finish()
                    },
                    onCancel = { finish() },
                )
            }
        }
    }
}
