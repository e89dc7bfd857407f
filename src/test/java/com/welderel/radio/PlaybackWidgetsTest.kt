/*
 * Checks the home-screen widgets and the media notification against the playback service from
 * RunningAppTest. Widgets are created through the shadow AppWidgetManager, given a station with
 * Prefs.setWidgetStation, and drawn by each provider's refresh. Clicks on the drawn toggle views
 * drive the player, and idleUntil runs the main looper until the player and the redrawn views
 * catch up. Further tests measure the square layout at its declared size, read the foreground
 * notification, and cover the configure activity and widget removal.
 */
package com.welderel.radio

import android.app.Activity
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Xml
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.ForwardingPlayer
import androidx.media3.session.MediaSession
import androidx.test.core.app.ActivityScenario
import com.welderel.radio.data.NowPlaying
import com.welderel.radio.data.Prefs
import com.welderel.radio.data.Station
import com.welderel.radio.widget.RadioWidgetProvider
import com.welderel.radio.widget.RadioWidgetSquareProvider
import com.welderel.radio.widget.WidgetConfigActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** Widgets and the media notification, against the playback service RunningAppTest binds. */
@RunWith(RobolectricTestRunner::class)
class PlaybackWidgetsTest : RunningAppTest() {
    /**
     * A getter, so each access shadows the manager of the current test's application.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val station = Station(3, "u3", "Jazz Lounge", "http://127.0.0.1:9/jazz", "", "Malaysia", "MY", "jazz", "en", "MP3", 96, 5)

    /**
     * Reads a TextView from the views last applied to that widget; the !! fails the test if the
     * layout has no view with that id.
     */
    private fun text(widgetId: Int, id: Int) = widgets.getViewFor(widgetId).findViewById<TextView>(id)!!.text.toString()

    /**
     * createdFromResId gives the drawable resource the toggle was set to, so the play and pause
     * icons can be compared by their ids.
     */
    private fun icon(widgetId: Int) =
        shadowOf(widgets.getViewFor(widgetId).findViewById<ImageView>(R.id.widget_toggle)!!.drawable).createdFromResId

    @Test
    fun squareWidgetShowsItsStationAndBothButtonsAtItsDeclaredSize() {
        val id = widgets.createWidget(RadioWidgetSquareProvider::class.java, R.layout.widget_radio_square)
        // The key "square" matches RadioWidgetSquareProvider.KIND, the kind that Prefs stores the
        // widget's station under.
        Prefs(app).setWidgetStation("square", id, station)
        RadioWidgetSquareProvider.refresh(app)
        assertEquals("Jazz Lounge", text(id, R.id.widget_title))
        // Reads minWidth and minHeight from the appwidget-provider element of the widget's info
        // XML; the parser is first advanced to that tag so that the attribute set belongs to it.
        val declared = app.resources.getXml(R.xml.radio_widget_square_info).let { parser ->
            while (parser.name != "appwidget-provider") parser.next()
            app.obtainStyledAttributes(Xml.asAttributeSet(parser), intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight))
        }
        val root = widgets.getViewFor(id)
        // Measures with EXACTLY specs at those sizes and then lays out, so the views' heights are
        // real.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(declared.getDimensionPixelSize(0, 0), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(declared.getDimensionPixelSize(1, 0), View.MeasureSpec.EXACTLY),
        )
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        // Both buttons get their full 40dp height, inside the widget's padding.
        val next = root.findViewById<View>(R.id.widget_next)!!
        // A height equal to the layout height means the button was not squeezed.
        assertEquals(next.layoutParams.height, next.height)
        // The row holding the next button must end above the root's bottom padding.
        assertTrue((next.parent as View).bottom <= root.height - root.paddingBottom)
    }

    @Test
    fun eachWidgetPlaysAndShowsItsOwnStation() {
        val player = (service.get().onGetSession(
            MediaSession.ControllerInfo.createTestOnlyControllerInfo("test", 0, 0, 0, 0, false, Bundle.EMPTY),
        )!!.player as ForwardingPlayer).wrappedPlayer
        // A second station that differs in id, name and stream, so the player's mediaId shows
        // which widget started it.
        val other = station.copy(id = 4, name = "Toronto Hip Hop", streamUrl = "http://127.0.0.1:9/hiphop")
        val id = widgets.createWidget(RadioWidgetProvider::class.java, R.layout.widget_radio)
        val square = widgets.createWidget(RadioWidgetSquareProvider::class.java, R.layout.widget_radio_square)
        // The two kinds, "regular" and "square", store their stations apart even though both
        // widgets are set up alike.
        Prefs(app).setWidgetStation("regular", id, station)
        Prefs(app).setWidgetStation("square", square, other)
        RadioWidgetProvider.refresh(app)
        RadioWidgetSquareProvider.refresh(app)

        // Clicking the drawn toggle runs the toggle intent the provider attached; idleUntil then
        // runs the looper until the player wants to play.
        widgets.getViewFor(id).findViewById<View>(R.id.widget_toggle)!!.performClick()
        idleUntil { player.playWhenReady }
        // The media item's id is the stream URL, which is what PlaybackCommandReceiver compares
        // against the widget's station.
        assertEquals(station.streamUrl, player.currentMediaItem?.mediaId)
        // The service mirrors the state back: only the widget of the playing station reads as playing.
        idleUntil { text(id, R.id.widget_subtitle) == app.getString(R.string.widget_playing) }
        assertEquals(R.drawable.ic_widget_pause, icon(id))
        // The square widget stays paused because its station's stream is not the one Prefs records
        // as playing.
        assertEquals(app.getString(R.string.widget_paused), text(square, R.id.widget_subtitle))
        assertEquals(R.drawable.ic_widget_play, icon(square))

        // The other widget's button plays its own station in place of the first.
        widgets.getViewFor(square).findViewById<View>(R.id.widget_toggle)!!.performClick()
        // Both conditions must hold: the loaded item switched to the other stream, and playback
        // resumed.
        idleUntil { player.currentMediaItem?.mediaId == other.streamUrl && player.playWhenReady }
        idleUntil { text(square, R.id.widget_subtitle) == app.getString(R.string.widget_playing) }
        // The first widget falls back to paused now that the playing stream is the other one.
        assertEquals(app.getString(R.string.widget_paused), text(id, R.id.widget_subtitle))

        // Toggling again pauses its station.
        widgets.getViewFor(square).findViewById<View>(R.id.widget_toggle)!!.performClick()
        // The square's station is now the loaded one and is playing, so this toggle pauses it
        // instead of loading it again.
        idleUntil { !player.playWhenReady }
    }

    @Test
    fun sessionNotificationShowsTheStationAndTheLiveTitle() {
        // A socket that never answers keeps the stream buffering, so the session stays active.
        ServerSocket(0).use { silent ->
            val live = station.copy(streamUrl = "http://127.0.0.1:${silent.localPort}/live")
            // ServerSocket(0) takes any free port, and use closes it when the block ends; the live
            // stream points at that loopback port, so the player connects but receives nothing.
            val id = widgets.createWidget(RadioWidgetProvider::class.java, R.layout.widget_radio)
            Prefs(app).setWidgetStation("regular", id, live)
            RadioWidgetProvider.refresh(app)
            widgets.getViewFor(id).findViewById<View>(R.id.widget_toggle)!!.performClick()
            // The live title is set after the click; the wait below runs until the foreground
            // notification's text shows it.
            NowPlaying.set("Miles Davis - So What")
            idleUntil {
                shadowOf(service.get()).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() ==
                    "Miles Davis - So What"
            }
            // The notification's title is the station's name, while its text carries the live
            // title.
            assertEquals("Jazz Lounge", shadowOf(service.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            // Cleared at the end so that later tests start without a live title.
            NowPlaying.set(null)
        }
    }

    @Test
    fun configuringAWidgetSavesItsStationAndReturnsOk() {
        // Gives the configure screen a station to offer; the test taps it by name.
        Prefs(app).lastStation = station
        val id = widgets.createWidget(RadioWidgetProvider::class.java, R.layout.widget_radio)
        // Launched for a result with the widget id, as the home screen would start it when the
        // widget is placed.
        val scenario = ActivityScenario.launchActivityForResult<WidgetConfigActivity>(
            Intent(app, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
        )
        rule.onNodeWithText("Jazz Lounge").performClick()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // The chosen station is stored under the "regular" kind for this widget id.
        assertEquals(station, Prefs(app).widgetStation("regular", id))
    }

    @Test
    fun removingAWidgetForgetsItsStation() {
        val id = widgets.createWidget(RadioWidgetSquareProvider::class.java, R.layout.widget_radio_square)
        Prefs(app).setWidgetStation("square", id, station)
        // A deleted broadcast for this one id; idling the looper delivers it, and the provider's
        // onDeleted clears the stored station.
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, RadioWidgetSquareProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
        )
        shadowOf(Looper.getMainLooper()).idle()
        // widgetStation is null once clearWidgetStation has removed the entry.
        assertNull(Prefs(app).widgetStation("square", id))
    }
}
