package com.welderel.radio

import android.Manifest
import android.app.Application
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
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.welderel.radio.ui.RadioViewModel
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    companion object {
        private lateinit var site: StandInSite

        @JvmStatic
        @BeforeClass
        fun startSite() {
            site = StandInSite.start()
            System.setProperty("radio.origin", site.origin)
        }

        @JvmStatic
        @AfterClass
        fun stopSite() {
            System.clearProperty("radio.origin")
            site.stop()
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: RadioViewModel
    private val service = Robolectric.buildService(RadioPlaybackService::class.java)

    @Before
    fun bindPlaybackService() {
        // Granted, so the only activities MainActivity starts are the ones under test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioPlaybackService::class.java),
            service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
    }

    @After
    fun stopServiceAndResetVersion() {
        service.destroy()
        site.setVersion(18, "2.8.1")
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        lateinit var activity: MainActivity
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        vm = ViewModelProvider(activity)[RadioViewModel::class.java]
        return activity
    }

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity::class.java)

    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun idleUntil(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < deadline) {
            compose.waitForIdle()
            Thread.sleep(50)
        }
        assertTrue(check())
    }

    @Test
    fun tabBarSwitchesBetweenTheFiveTabs() {
        launch()
        listOf(
            "Search" to "Browse and search stations",
            "Library" to app.getString(R.string.library_signin_title),
            "Inbox" to "Sign in to read messages",
            "You" to "You're listening as a guest",
            "Home" to "LIVE RADIO \u00b7 WORLDWIDE",
        ).forEach { (label, marker) ->
            tab(label).performClick()
            tab(label).assertIsSelected()
            assertTrue(marker, shows(marker))
        }
    }

    @Test
    fun recentShortcutOpensLibraryRecent() {
        launch(Intent(app, MainActivity::class.java).putExtra("shortcut", "recent"))
        tab("Library").assertIsSelected()
        tab("Recent").assertIsSelected()
    }

    @Test
    fun playLinkPlaysTheSharedStationInTheOpenPlayer() {
        launch(link("https://site.example/#play=3"))
        idleUntil { vm.state.value.player.station?.id == 3 && vm.state.value.player.playing }
        assertTrue(shows("NOW PLAYING"))
        assertTrue(shows("Suara Pantai Timur"))
    }

    @Test
    fun otherSiteLinkOpensTheWebPage() {
        val url = "https://site.example/index.php?page=about"
        launch(link(url))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebPageActivity::class.java.name, started.component?.className)

        lateinit var page: WebPageActivity
        ActivityScenario.launch<WebPageActivity>(started).onActivity { page = it }
        assertEquals(url, shadowOf(webView(page.window.decorView)).lastLoadedUrl)
        compose.onNodeWithContentDescription("Close").performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun newerVersionShowsTheUpdateDialogAndUpdateHandsTheApkToTheInstaller() {
        site.setVersion(19, "2.9.0")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        idleUntil { shows("Update available") }
        assertTrue(compose.onAllNodesWithText("Version 2.9.0", substring = true).fetchSemanticsNodes().isNotEmpty())

        compose.onNodeWithText("Update now").performClick()
        var installer: Intent? = null
        idleUntil {
            installer = installer ?: shadowOf(app).nextStartedActivity
            installer != null
        }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        assertEquals("com.welderel.radio.fileprovider", installer!!.data?.authority)
    }

    @Test
    fun goingOfflineShowsTheBannerAndRetryReloads() {
        launch()
        idleUntil { !vm.state.value.discoverLoading }
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setDefaultNetworkActive(false)
        cm.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        idleUntil { shows("You're offline. Showing saved stations.") }

        val before = site.requests().count { "random_stations" in it }
        compose.onNodeWithText("Retry").performClick()
        idleUntil { site.requests().count { "random_stations" in it } > before }
    }

    private fun webView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }
}
