package com.welderel.radio.ui.screens

import android.app.AlarmManager
import android.Manifest
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import com.welderel.radio.RadioPlaybackService
import org.junit.After
import org.junit.Before
import org.robolectric.android.controller.ServiceController
import org.robolectric.Robolectric
import android.app.Application
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.welderel.radio.MainActivity
import com.welderel.radio.StandInSite
import com.welderel.radio.data.ThemeMode
import com.welderel.radio.ui.RadioViewModel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Binds the playback service (Robolectric binds only when told to) and starts MainActivity. */
internal fun launchApp(service: ServiceController<RadioPlaybackService>): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // The default view-model factory keeps the first test's Application in a static; without this
    // reset every later test's view model would talk through that old app (its api, its prefs).
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, RadioPlaybackService::class.java),
        service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
    )
    return ActivityScenario.launch(MainActivity::class.java)
}

internal fun ActivityScenario<MainActivity>.vm(): RadioViewModel {
    lateinit var vm: RadioViewModel
    onActivity { vm = ViewModelProvider(it)[RadioViewModel::class.java] }
    return vm
}

/** Lets the main looper and the stand-in's answers run until [done] holds (10 s at most). */
internal fun ComposeTestRule.idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(50)
    }
}

internal fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Scrolls the tab's list to the node with [text] and taps it. */
internal fun ComposeTestRule.tapInList(text: String) {
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    onNodeWithText(text).performClick()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountTest {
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
    val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: RadioViewModel
    private val service = Robolectric.buildService(RadioPlaybackService::class.java)

    @Before
    fun launch() {
        scenario = launchApp(service)
        vm = scenario.vm()
    }

    @After
    fun close() {
        scenario.close()
        service.destroy()
    }

    private fun openYouTab() = rule.onNodeWithText("You").performClick()

    @Test
    fun signInShowsTheProfileCardAndAWrongPasswordShowsTheSiteMessage() {
        openYouTab()
        rule.onNodeWithText("Sign in").performClick()
        rule.field("Username or email").performTextInput("aisyah")
        rule.field("Password").performTextInput("not-her-password")
        signInButton().performClick()
        rule.idleUntil { vm.state.value.authError != null }
        rule.onNodeWithText("Wrong username/email or password.").assertExists()

        rule.field("Password").performTextReplacement("listen-pass-2")
        signInButton().performClick()
        rule.idleUntil { vm.state.value.user != null }
        rule.onNodeWithText("aisyah").assertExists()
        rule.onNodeWithText("aisyah@radio.example").assertExists()
    }

    @Test
    fun registerSignsTheNewUserIn() {
        openYouTab()
        rule.tapInList("Create an account")
        rule.field("Username").performTextInput("newlistener")
        rule.field("Email").performTextInput("new@radio.example")
        rule.field("Password").performTextInput("fresh-pass-9")
        rule.field("Confirm password").performTextInput("fresh-pass-9")
        rule.onNodeWithText("Register").performClick()
        rule.idleUntil { vm.state.value.user != null }
        assertFalse(vm.state.value.registerPrompt)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("newlistener"))
        rule.onNodeWithText("new@radio.example").assertExists()
    }

    @Test
    fun chosenThemeStaysAfterRecreate() {
        openYouTab()
        rule.tapInList("Dark")
        scenario.recreate()
        rule.waitForIdle()
        rule.onNodeWithText("Dark").assertIsSelected()
        // The dark scheme is applied: the status bar icons are light.
        scenario.onActivity {
            assertFalse(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars)
        }
        // And it is saved: a new view model starts dark.
        assertEquals(ThemeMode.DARK, RadioViewModel(ApplicationProvider.getApplicationContext()).state.value.themeMode)
    }

    @Test
    fun alarmSetOnTheCardIsHeldByAlarmManager() {
        rule.idleUntil { vm.state.value.popular.isNotEmpty() }
        val station = vm.state.value.popular.first()
        openYouTab()
        rule.tapInList("Choose a station")
        rule.onNodeWithText(station.name).performClick()
        rule.onNodeWithContentDescription("Alarm on").performClick()
        rule.waitForIdle()

        val alarm = vm.state.value.alarm
        assertTrue(alarm.enabled)
        assertEquals(station.id, alarm.station?.id)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val next = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        assertTrue(next!!.triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun contactFormSendsAndAnEmptyFieldShowsValidationsMessage() {
        openYouTab()
        rule.tapInList("Contact us")
        rule.field("Name").performTextInput("Guest Listener")
        rule.field("Email").performTextInput("guest@radio.example")
        rule.field("Message").performTextInput("Please add more jazz.")
        rule.onNodeWithText("Send message").performClick()
        rule.waitForIdle()
        assertEquals("Enter a subject.", ShadowToast.getTextOfLatestToast())
        assertTrue(site.contacts().isEmpty())

        rule.field("Subject").performTextInput("Station request")
        rule.onNodeWithText("Send message").performClick()
        rule.idleUntil { vm.state.value.contact.sentMessage != null }
        rule.onNodeWithText("Thanks, Guest Listener. Your message has been sent.").assertExists()
        assertEquals("Station request", site.contacts().single()["subject"])
    }

    @Test
    fun aboutShowsTheStandInsStationCount() {
        val seeded = File("stubs/stations.tsv").readLines().count { it.isNotBlank() && !it.startsWith("#") } - 1
        openYouTab()
        rule.tapInList("About WeldeRel Radio")
        rule.idleUntil { vm.state.value.about.stationCount != null }
        rule.onNodeWithText(seeded.toString()).assertExists()
        rule.onNodeWithText("Live stations").assertExists()
    }

    /** The sign-in sheet's button, drawn after the profile card's one under the sheet. */
    private fun signInButton() = rule.onAllNodesWithText("Sign in").filter(hasClickAction()).onLast()
}
