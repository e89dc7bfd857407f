/*
 * Tests the Home, Search and Library tabs through MainActivity: each test launches it, drives the
 * tabs with taps, typing and swipes, and waits on the view model's state before checking what is
 * displayed. The search, list, tab and left helpers locate the shared controls, and the Library
 * test also calls the site client directly to record and read plays.
 */
package com.welderel.radio.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import com.welderel.radio.MainActivity
import com.welderel.radio.RadioApplication
import com.welderel.radio.RunningAppTest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home, Search and Library tabs through MainActivity, against the site stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TabsTest : RunningAppTest() {
    /**
     * Created in start and closed after each test.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        scenario = launch()
    }

    @After
    fun close() = scenario.close()

    /** The vertical list or grid of the shown tab. */
    private fun list() = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    @Test
    fun homeListsTheSitesStations() {
        // At least two stations are needed so that there is a first station and a last station to
        // check.
        val s = await { !it.discoverLoading && it.discover.size > 1 }
        // The first station is the featured hero, the rest are the fresh picks below.
        rule.onAllNodesWithText(s.discover[0].name).onFirst().assertIsDisplayed()
        // The last station may be off screen, so the list is scrolled to it first.
        list().performScrollToNode(hasText(s.discover.last().name))
        rule.onAllNodesWithText(s.discover.last().name).onFirst().assertIsDisplayed()
    }

    @Test
    fun searchNarrowsByCountryAndLoadsTheNextPage() {
        search("jazz")
        await { it.browser.query == "jazz" && !it.browser.loading && it.browser.stations.isNotEmpty() }
        rule.onNodeWithText("Results for “jazz”").assertIsDisplayed()
        // All four must be visible among the results for the query.
        listOf("Jazz FM KL", "Gulf Coast Blues", "Marseille Jazz Club", "São Paulo Bossa")
            .forEach { rule.onNodeWithText(it).assertIsDisplayed() }

        rule.onNodeWithText("Brazil").performClick()
        // The Brazil chip sets the country filter to BR.
        await { it.browser.country?.code == "BR" && !it.browser.loading }
        rule.onNodeWithText("São Paulo Bossa").assertIsDisplayed()
        rule.onNodeWithText("Jazz FM KL").assertDoesNotExist()

        // Without filters every station is listed, 30 a page; the list's end brings the next page.
        rule.onNodeWithText("Clear filters").performClick()
        // With no filters the first page holds exactly 30 stations.
        await { it.browser.query.isEmpty() && !it.browser.loading && it.browser.stations.size == 30 }
        // Swipes up at most 40 times, checking before each swipe and stopping once page 2 has
        // started.
        repeat(40) { if (vm.state.value.browser.page < 2) list().performTouchInput { swipeUp() } }
        val s = await { it.browser.page == 2 && !it.browser.loadingMore }
        // After page 2 every station is loaded.
        assertEquals(s.browser.total, s.browser.stations.size)
        list().performScrollToNode(hasText(s.browser.stations.last().name))
        rule.onNodeWithText(s.browser.stations.last().name).assertIsDisplayed()
    }

    @Test
    fun searchMatchingNothingShowsTheEmptyState() {
        search("zzzz")
        await { it.browser.query == "zzzz" && !it.browser.loading }
        rule.onNodeWithText("No stations found").assertIsDisplayed()
    }

    @Test
    fun savedSortsAToZAndRecentClearsAfterConfirming() {
        vm.login("aisyah", "listen-pass-2")
        // Two favourites show the signed-in user's saved list has loaded.
        await { it.library.favorites.size == 2 }
        // The play the app records when a station starts, made through the view model's own site client.
        runBlocking { vm.getApplication<RadioApplication>().api.recordPlay(6) }
        // Reloading discover fetches recent plays again, so station 6 appears as the only recent
        // entry.
        vm.loadDiscover()
        await { !it.discoverLoading && it.recent.map { s -> s.name } == listOf("Thames Talk") }

        tab("Library").performClick()
        // Saved arrives newest first; A–Z puts Jazz FM KL before Lo-Fi Lantern.
        assertTrue(left("Lo-Fi Lantern") < left("Jazz FM KL"))
        rule.onNodeWithText("A–Z").performClick()
        assertTrue(left("Jazz FM KL") < left("Lo-Fi Lantern"))

        // The Recent tab is on the Library screen, which is still shown.
        tab("Recent").performClick()
        rule.onNodeWithText("Thames Talk").assertIsDisplayed()
        // Clear History only asks; the Clear button confirms.
        rule.onNodeWithText("Clear History").performClick()
        rule.onNodeWithText("Clear").performClick()
        await { it.recent.isEmpty() }
        rule.onNodeWithText("No recently played stations yet").assertIsDisplayed()
        // The site's history is gone too.
        assertTrue(runBlocking { vm.getApplication<RadioApplication>().api.recent() }.isEmpty())
    }

    /**
     * Types into the only text field on the Search tab and submits it with the IME action.
     */
    private fun search(word: String) {
        tab("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(word)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    /**
     * Requiring a selectable node picks the tab itself, not other text with the same label.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())

    /**
     * The left edge in root coordinates; for two saved stations side by side, the one further left
     * comes first.
     */
    private fun left(name: String) = rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.left
}
