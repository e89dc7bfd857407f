package com.welderel.radio.ui.screens

import android.app.AlarmManager
import android.app.Application
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import androidx.test.ext.junit.rules.ActivityScenarioRule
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

internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

internal val AppRule.vm: RadioViewModel get() = ViewModelProvider(activity)[RadioViewModel::class.java]

/** Lets the main looper and the stand-in's answers run until [done] holds (10 s at most). */
internal fun AppRule.idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(50)
    }
}

internal fun AppRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Scrolls the tab's list to the node with [text] and taps it. */
internal fun AppRule.tapInList(text: String) {
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    onNodeWithText(text).performClick()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountTest {
    companion object {
        lateinit var site: StandInSite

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
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openYouTab() = rule.onNodeWithText("You").performClick()

    @Test
    fun signInShowsTheProfileCardAndAWrongPasswordShowsTheSiteMessage() {
        openYouTab()
        rule.onNodeWithText("Sign in").performClick()
        rule.field("Username or email").performTextInput("aisyah")
        rule.field("Password").performTextInput("not-her-password")
        signInButton().performClick()
        rule.idleUntil { rule.vm.state.value.authError != null }
        rule.onNodeWithText("Wrong username/email or password.").assertExists()

        rule.field("Password").performTextReplacement("listen-pass-2")
        signInButton().performClick()
        rule.idleUntil { rule.vm.state.value.user != null }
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
        rule.idleUntil { rule.vm.state.value.user != null }
        assertFalse(rule.vm.state.value.registerPrompt)
        rule.onNodeWithText("newlistener").assertExists()
        rule.onNodeWithText("new@radio.example").assertExists()
    }

    @Test
    fun chosenThemeStaysAfterRecreate() {
        openYouTab()
        rule.tapInList("Dark")
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        rule.onNodeWithText("Dark").assertIsSelected()
        // The dark scheme is applied: the status bar icons are light.
        val window = rule.activity.window
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        // And it is saved: a new view model starts dark.
        assertEquals(ThemeMode.DARK, RadioViewModel(ApplicationProvider.getApplicationContext()).state.value.themeMode)
    }

    @Test
    fun alarmSetOnTheCardIsHeldByAlarmManager() {
        rule.idleUntil { rule.vm.state.value.popular.isNotEmpty() }
        val station = rule.vm.state.value.popular.first()
        openYouTab()
        rule.tapInList("Choose a station")
        rule.onNodeWithText(station.name).performClick()
        rule.onNodeWithContentDescription("Alarm on").performClick()
        rule.waitForIdle()

        val alarm = rule.vm.state.value.alarm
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
        rule.idleUntil { rule.vm.state.value.contact.sentMessage != null }
        rule.onNodeWithText("Thanks, Guest Listener. Your message has been sent.").assertExists()
        assertEquals("Station request", site.contacts().single()["subject"])
    }

    @Test
    fun aboutShowsTheStandInsStationCount() {
        val seeded = File("stubs/stations.tsv").readLines().count { it.isNotBlank() && !it.startsWith("#") } - 1
        openYouTab()
        rule.tapInList("About WeldeRel Radio")
        rule.idleUntil { rule.vm.state.value.about.stationCount != null }
        rule.onNodeWithText(seeded.toString()).assertExists()
        rule.onNodeWithText("Live stations").assertExists()
    }

    /** The sign-in sheet's button, drawn after the profile card's one under the sheet. */
    private fun signInButton() = rule.onAllNodesWithText("Sign in").filter(hasClickAction()).onLast()
}
