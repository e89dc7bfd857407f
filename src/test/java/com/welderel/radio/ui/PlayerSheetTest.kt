/*
 * Drives MainActivity through the Compose test rule: each test launches the app, waits on the view
 * model's state with await, then taps nodes and checks both the screen and the site's records.
 * Playback goes through the view model and the player session. Skip and widget commands are
 * checked against the order of the Home discover list.
 */
package com.welderel.radio.ui

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.welderel.radio.RunningAppTest
import com.welderel.radio.data.Prefs
import com.welderel.radio.widget.WidgetIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The player sheet and the station menu's sheets through MainActivity, against the site stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PlayerSheetTest : RunningAppTest() {
    /**
     * Each test starts from a freshly launched activity.
     */
    @Before
    fun start() {
        launch()
    }

    @Test
    fun tappingAStationPlaysItAndThePlayerShowsTheLiveTitle() {
        // At least three stations are needed so later taps have a list to pick from; the first one
        // is the station that gets played.
        val station = await { !it.discoverLoading && it.discover.size > 2 }.discover[0]
        // The live title is set at the site before playback, so the player can pick it up as
        // nowPlaying.
        site.setTitle(station.id, "Nadia Rahman - Don't Stop")
        rule.onAllNodesWithText(station.name).onFirst().performClick()
        await { it.player.station?.id == station.id && it.player.playing }
        // Counts the nodes showing the station's name; opening the player adds at least one more,
        // which the check after the tap relies on.
        val before = rule.onAllNodesWithText(station.name).fetchSemanticsNodes().size
        // A tap on the station that plays opens the player.
        rule.onAllNodesWithText(station.name).onFirst().performClick()
        rule.onNodeWithContentDescription("Close player").assertExists()
        assertTrue(rule.onAllNodesWithText(station.name).fetchSemanticsNodes().size > before)
        await { it.player.nowPlaying == "Nadia Rahman - Don't Stop" }
        rule.onNodeWithText("Nadia Rahman - Don't Stop").assertExists("player: ${vm.state.value.player}")
    }

    @Test
    fun aStreamThatFailsStopsAndShowsItsError() {
        val station = await { !it.discoverLoading && it.discover.isNotEmpty() }.discover[0]
        // The address answers with no audio at all, which the player gives up on at once.
        vm.play(station.copy(streamUrl = "${site.origin()}/version.json"))
        val failed = await { it.player.error != null }
        assertFalse(failed.player.playing)
        // The saved playing flag in Prefs is cleared as well as the on-screen state.
        assertFalse(Prefs(app).playing)
    }

    @Test
    fun pauseAndSkipChangeWhatPlays() {
        val list = await { !it.discoverLoading && it.discover.size > 2 }.discover
        // The first tap starts the station and the second opens the player, where the Pause, Next
        // and Previous controls are.
        rule.onAllNodesWithText(list[0].name).onFirst().performClick()
        await { it.player.station?.id == list[0].id && it.player.playing }
        rule.onAllNodesWithText(list[0].name).onFirst().performClick()

        rule.onNodeWithContentDescription("Pause").performClick()
        await { !it.player.playing }
        // Next moves to the following entry of the discover list, so the queue follows that list's
        // order.
        rule.onNodeWithContentDescription("Next station").performClick()
        await { it.player.station?.id == list[1].id && it.player.playing }
        rule.onNodeWithContentDescription("Previous station").performClick()
        await { it.player.station?.id == list[0].id }
        // A widget's Next goes through the session, whose playlist is the same queue.
        WidgetIntents.next(app, "regular", 1).send()
        await { it.player.station?.id == list[1].id }
    }

    @Test
    fun reportFromTheLongPressMenuReachesTheSite() {
        val station = await { !it.discoverLoading && it.discover.isNotEmpty() }.discover[0]
        // A long press opens the station's menu.
        rule.onAllNodesWithText(station.name).onFirst().performTouchInput { longClick() }
        rule.onNodeWithText("Report a problem").performClick()
        rule.onNodeWithText("Silent or stuck").performClick()
        rule.onNodeWithText("Send report").performClick()
        // Polls the site's recorded reports until one names this station; the chosen reason
        // "Silent or stuck" must arrive as "silent".
        awaitUi { site.reports().any { it["station_id"] == station.id } }
        assertEquals("silent", site.reports().last()["reason"])
        rule.onNodeWithText("Thanks, we'll check ${station.name}.").assertExists()
    }

    @Test
    fun infoListsSimilarStations() {
        val station = await { !it.discoverLoading && it.discover.isNotEmpty() }.discover[0]
        rule.onAllNodesWithText(station.name).onFirst().performTouchInput { longClick() }
        rule.onNodeWithText("Station info and similar").performClick()
        // The similar list records the station it was loaded for, so the wait cannot be satisfied
        // by an earlier load.
        val similar = await { it.similar.stationId == station.id && !it.similar.loading }.similar.stations
        assertTrue(similar.isNotEmpty())
        // performScrollTo fails if no node matches, so every similar station must have its own
        // Play button in the sheet.
        similar.forEach { rule.onNodeWithContentDescription("Play ${it.name}").performScrollTo() }
    }
}
