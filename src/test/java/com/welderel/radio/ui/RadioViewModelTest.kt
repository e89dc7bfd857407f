/*
 * Builds RadioViewModel directly on the application and checks its state rules: browse paging,
 * favouriting while signed out, the metered play prompt and shortcut tab requests. Paging talks to
 * the site; the other rules are checked straight after each call.
 */
package com.welderel.radio.ui

import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.welderel.radio.RadioPlaybackService
import com.welderel.radio.RunningAppTest
import com.welderel.radio.data.Station
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The view model's rules, driven against the site stand-in. */
@RunWith(RobolectricTestRunner::class)
class RadioViewModelTest : RunningAppTest() {
    // No session service is bound here: these rules hold before the player connects.
    @Before
    fun noPlayerService() = shadowOf(app).declareComponentUnbindable(ComponentName(app, RadioPlaybackService::class.java))

    /**
     * Built by hand so the tests do not depend on the site's list; the metered test also plays a
     * copy with id 4.
     */
    private val station = Station(3, "u3", "Jazz Lounge", "http://127.0.0.1:9/jazz", "", "Malaysia", "MY", "jazz", "en", "MP3", 96, 5)

    @Test
    fun browsePagingAppendsTheNextPageAndStopsAtTheLast() {
        val vm = RadioViewModel(app)
        vm.browse(query = "")
        // Waits until the first page has arrived.
        idleUntil { vm.state.value.browser.run { started && !loading } }
        val first = vm.state.value.browser
        assertEquals(30, first.stations.size)
        assertEquals(2, first.pages)

        vm.browse(loadMore = true)
        idleUntil { vm.state.value.browser.run { page == 2 && !loadingMore } }
        val second = vm.state.value.browser
        // After the second page every station is loaded, and the first 30 are unchanged, so the
        // page was appended rather than replacing the list.
        assertEquals(second.total, second.stations.size)
        assertEquals(first.stations, second.stations.take(30))

        // Past the last page nothing is requested.
        vm.browse(loadMore = true)
        // Checked at once without waiting: no load is started and the browser state stays equal to
        // what it was.
        assertFalse(vm.state.value.browser.loadingMore)
        assertEquals(second, vm.state.value.browser)
    }

    @Test
    fun favouriteWhileSignedOutAsksForSignIn() {
        val vm = RadioViewModel(app)
        // With no user signed in, the call only raises the sign-in prompt and leaves the
        // favourites empty.
        vm.toggleFavorite(station)
        assertTrue(vm.state.value.authPrompt)
        assertTrue(vm.state.value.library.favorites.isEmpty())
    }

    @Test
    fun firstMeteredPlayWaitsForConfirmation() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The capabilities have INTERNET but lack NOT_METERED, so Android reports the active
        // network as metered.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val vm = RadioViewModel(app)

        vm.play(station)
        // The play is held as pending and nothing reaches the player yet.
        assertEquals(station, vm.state.value.pendingMobilePlay?.station)
        assertNull(vm.state.value.player.station)

        vm.confirmMobilePlay()
        assertNull(vm.state.value.pendingMobilePlay)
        assertEquals(station, vm.state.value.player.station)

        // Once confirmed, later metered plays go straight through.
        vm.play(station.copy(id = 4))
        assertNull(vm.state.value.pendingMobilePlay)
        assertEquals(4, vm.state.value.player.station?.id)
    }

    @Test
    fun shortcutRequestsItsTabOnce() {
        val vm = RadioViewModel(app)
        // The favorites shortcut maps to the library_saved tab, and the token counts each request.
        vm.handleShortcut("favorites")
        assertEquals("library_saved", vm.state.value.tabRequest)
        assertEquals(1, vm.state.value.tabRequestToken)
        // Consuming clears the request but keeps the token, so the next request gets token 2.
        vm.consumeTabRequest()
        assertNull(vm.state.value.tabRequest)
        // Asking for the same tab again is a new request.
        vm.handleShortcut("favorites")
        assertEquals("library_saved", vm.state.value.tabRequest)
        assertEquals(2, vm.state.value.tabRequestToken)
    }
}
