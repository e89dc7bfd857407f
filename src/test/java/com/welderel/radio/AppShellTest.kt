/*
 * Exercises MainActivity's shell through RunningAppTest: switching tabs, the launcher shortcut,
 * play and web links, a session that first fails to connect, the update dialog and the offline
 * banner. Each test launches the activity and then queries Compose semantics nodes through rule.
 * It waits either on view-model state with await or on what the screen shows with awaitUi.
 * Activities the shell starts are read back from the shadow application. The site object both
 * serves the version the update test raises and records the requests the retry test counts.
 */
package com.welderel.radio

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import com.welderel.radio.data.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class AppShellTest : RunningAppTest() {
    @Before
    fun grantNotifications() {
        // Granted, so the only activities MainActivity starts are the ones under test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * The update test changes the site's version, and site lives for the whole class, so the
     * earlier version is restored after every test.
     */
    @After
    fun resetVersion() = site.setVersion(18, "2.8.1")

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * Only selectable nodes match, so a tab is not confused with the same label shown elsewhere on
     * screen.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())

    /**
     * True when at least one node has exactly this text; unlike onNodeWithText it does not fail on
     * zero or several matches.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun tabBarSwitchesBetweenTheFiveTabs() {
        launch()
        // Each pair is a tab label and a text expected on that tab; Home comes last, so the loop
        // ends back on the start tab.
        listOf(
            "Search" to "Browse and search stations",
            "Library" to app.getString(R.string.library_signin_title),
            "Inbox" to "Sign in to read messages",
            "You" to "You're listening as a guest",
            "Home" to "LIVE RADIO \u00b7 WORLDWIDE",
        ).forEach { (label, marker) ->
            tab(label).performClick()
            tab(label).assertIsSelected()
            // The marker is also the failure message, naming the tab whose text was missing.
            assertTrue(marker, shows(marker))
        }
    }

    @Test
    fun recentShortcutOpensLibraryRecent() {
        // The shortcut extra reaches the shell as a launcher shortcut would deliver it; both the
        // Library tab and its Recent sub-tab must end up selected.
        launch(Intent().putExtra("shortcut", "recent"))
        tab("Library").assertIsSelected()
        tab("Recent").assertIsSelected()
    }

    @Test
    fun playLinkPlaysTheSharedStationInTheOpenPlayer() {
        launch(link("https://site.example/#play=3"))
        // The play link's fragment names station 3, which must load into the player and be playing
        // before the player screen is checked.
        await { it.player.station?.id == 3 && it.player.playing }
        assertTrue(shows("NOW PLAYING"))
        assertTrue(shows("Suara Pantai Timur"))
    }

    @Test
    fun otherSiteLinkOpensTheWebPageOnce() {
        // A link whose user info names the site belongs to the host after the '@'.
        launch(link("https://site.example:x@elsewhere.example/"))
        assertNull(shadowOf(app).nextStartedActivity)

        val url = "https://site.example/index.php?page=about"
        val shell = launch(link(url))
        // nextStartedActivity removes the intent it returns, so the check after recreate sees only
        // activities that the recreated shell starts.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebPageActivity::class.java.name, started.component?.className)
        // Turning the screen recreates the activity with the same link, which opens nothing again.
        shell.recreate()
        assertNull(shadowOf(app).nextStartedActivity)

        lateinit var page: WebPageActivity
        // The started intent is launched for real, so the page's WebView can be found and closed.
        ActivityScenario.launch<WebPageActivity>(started).onActivity { page = it }
        // The shadow WebView records the last URL loaded, which must be the link unchanged.
        assertEquals(url, shadowOf(webView(page.window.decorView)).lastLoadedUrl)
        rule.onNodeWithContentDescription("Close").performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun aStationTappedAfterTheSessionFailedToConnectPlays() {
        val session = ComponentName(app, RadioPlaybackService::class.java)
        // The session hands back no interface, so the app's first connections fail.
        shadowOf(app).setComponentNameAndServiceForBindService(session, null)
        launch()
        // Waits until the discover list has loaded, so a station row is on screen to tap.
        val station = await { !it.discoverLoading && it.discover.isNotEmpty() }.discover[0]
        // From here on, binds get the service's real binder, so the tap can only play if the app
        // binds again after its earlier failures.
        shadowOf(app).setComponentNameAndServiceForBindService(session, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        rule.onAllNodesWithText(station.name).onFirst().performClick()
        // Prefs records the playing stream, which serves here as the sign that playback started.
        awaitUi { Prefs(app).playingStream == station.streamUrl }
    }

    @Test
    fun newerVersionShowsTheUpdateDialogAndUpdateHandsTheApkToTheInstaller() {
        site.setVersion(19, "2.9.0")
        // Allowing package installs lets the app hand the downloaded APK to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        awaitUi { shows("Update available") }
        // A substring match, since the version appears inside a longer line of the dialog.
        assertTrue(rule.onAllNodesWithText("Version 2.9.0", substring = true).fetchSemanticsNodes().isNotEmpty())

        rule.onNodeWithText("Update now").performClick()
        var installer: Intent? = null
        // The download takes real time; the first started activity is kept once seen, because a
        // second call to nextStartedActivity would not return it again.
        awaitUi {
            installer = installer ?: shadowOf(app).nextStartedActivity
            installer != null
        }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // The APK is handed over through the app's FileProvider authority rather than as a bare
        // file path.
        assertEquals("com.welderel.radio.fileprovider", installer!!.data?.authority)
    }

    @Test
    fun goingOfflineShowsTheBannerBelowTheStatusBarAndRetryReloads() {
        launch().onActivity {
            // A 60px status-bar inset at the top is dispatched first, so the banner's position can
            // be checked against it.
            it.window.decorView.dispatchApplyWindowInsets(WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 60, 0, 0)).build().toWindowInsets())
        }
        // Waits for the first load to finish, so the offline state is not mixed up with loading.
        await { !it.discoverLoading }
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setDefaultNetworkActive(false)
        // The default network is marked inactive and every registered callback receives onLost, as
        // when the device drops its connection.
        cm.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        awaitUi { shows("You're offline. Showing saved stations.") }
        // The banner's top must sit at or below the 60px status-bar inset.
        assertTrue(rule.onNodeWithText("You're offline. Showing saved stations.").fetchSemanticsNode().boundsInRoot.top >= 60f)

        // Counts random_stations requests before Retry; the wait below ends once the site records
        // more, which shows that Retry fetched again.
        val before = site.requests().count { "random_stations" in it }
        rule.onNodeWithText("Retry").performClick()
        awaitUi { site.requests().count { "random_stations" in it } > before }
    }

    /**
     * A depth-first search that returns the first WebView under view, or null when there is none.
     */
    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }
}
