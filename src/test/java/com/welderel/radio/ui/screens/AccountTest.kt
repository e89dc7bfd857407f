/*
 * Tests the You tab of MainActivity: sign-in, Google sign-in, registration, theme, alarm, contact
 * form and About. Two shared helpers find text fields by label and scroll the tab's list to a node
 * before tapping it. Each test opens the You tab first, then checks the screen, the view model's
 * state and what the site or system services recorded.
 */
package com.welderel.radio.ui.screens

import android.app.AlarmManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import com.welderel.radio.MainActivity
import com.welderel.radio.RunningAppTest
import com.welderel.radio.data.ThemeMode
import com.welderel.radio.ui.RadioViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Matches an editable node whose text equals the label exactly, so "Password" does not also match
 * "Confirm password".
 */
internal fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Scrolls the tab's list to the node with [text] and taps it. */
internal fun ComposeTestRule.tapInList(text: String) {
    // onNode needs exactly one scrollable node; scrolling first brings rows further down the list
    // into the tree.
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    onNodeWithText(text).performClick()
}

/** The You tab: account sheets, settings, the alarm card, Contact and About. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountTest : RunningAppTest() {
    /**
     * Kept so a test can recreate the activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun openYouTab() {
        // Each test starts on the You tab.
        scenario = launch()
        rule.onNodeWithText("You").performClick()
    }

    /** The sign-in sheet's button, drawn after the profile card's one under the sheet. */
    private fun signInButton() = rule.onAllNodesWithText("Sign in").filter(hasClickAction()).onLast()

    @Test
    fun signInShowsTheProfileCardAndAWrongPasswordShowsTheSiteMessage() {
        // While the sheet is closed there is one Sign in node to tap; once the sheet opens there
        // are two, which is why signInButton is used below.
        rule.onNodeWithText("Sign in").performClick()
        rule.field("Username or email").performTextInput("aisyah")
        rule.field("Password").performTextInput("not-her-password")
        signInButton().performClick()
        await { it.authError != null }
        rule.onNodeWithText("Wrong username/email or password.").assertExists()

        // Replaces the wrong password rather than appending to it.
        rule.field("Password").performTextReplacement("listen-pass-2")
        signInButton().performClick()
        await { it.user != null }
        // The profile card shows the username and the seeded email.
        rule.onNodeWithText("aisyah").assertExists()
        rule.onNodeWithText("aisyah@radio.example").assertExists()
    }

    @Test
    fun continueWithGoogleOnADeviceWithoutAnAccountSaysSo() {
        rule.onNodeWithText("Sign in").performClick()
        rule.onNodeWithText("Continue with Google").performClick()
        await { it.googleError != null }
        rule.onNodeWithText("No Google account on this device. Add one in Settings, or sign in with your username and password.").assertExists()
        // After the error the button is enabled again, so the user can try again.
        rule.onNodeWithText("Continue with Google").assertIsEnabled()
    }

    @Test
    fun registerSignsTheNewUserIn() {
        rule.tapInList("Create an account")
        rule.field("Username").performTextInput("newlistener")
        rule.field("Email").performTextInput("new@radio.example")
        rule.field("Password").performTextInput("fresh-pass-9")
        rule.field("Confirm password").performTextInput("fresh-pass-9")
        rule.onNodeWithText("Register").performClick()
        // await returns the state in which the user is set, and by then the register sheet must
        // have closed.
        assertFalse(await { it.user != null }.registerPrompt)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("newlistener"))
        rule.onNodeWithText("new@radio.example").assertExists()
    }

    @Test
    fun chosenThemeStaysAfterRecreate() {
        rule.tapInList("Dark")
        // Destroys and rebuilds the activity, so the selection below must come from saved state,
        // not from the old composition.
        scenario.recreate()
        rule.waitForIdle()
        rule.onNodeWithText("Dark").assertIsSelected()
        // The dark scheme is applied: the status bar icons are light.
        scenario.onActivity {
            assertFalse(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars)
        }
        // And it is saved: a new view model starts dark.
        assertEquals(ThemeMode.DARK, RadioViewModel(app).state.value.themeMode)
    }

    @Test
    fun alarmSetOnTheCardIsHeldByAlarmManager() {
        val station = await { it.popular.isNotEmpty() }.popular.first()
        rule.tapInList("Choose a station")
        rule.onNodeWithText(station.name).performClick()
        // Switching the alarm on uses the station just chosen from the list.
        rule.onNodeWithContentDescription("Alarm on").performClick()
        rule.waitForIdle()

        val alarm = vm.state.value.alarm
        assertTrue(alarm.enabled)
        assertEquals(station.id, alarm.station?.id)
        // Robolectric's shadow gives the next alarm held by AlarmManager; !! fails the test if
        // none was scheduled.
        val next = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        assertTrue(next!!.triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun contactFormSendsAndAnEmptyFieldShowsValidationsMessage() {
        rule.tapInList("Contact us")
        rule.field("Name").performTextInput("Guest Listener")
        rule.field("Email").performTextInput("guest@radio.example")
        rule.field("Message").performTextInput("Please add more jazz.")
        // The subject is still empty, so validation stops the send before anything reaches the
        // site.
        rule.onNodeWithText("Send message").performClick()
        rule.waitForIdle()
        // The toast carries the same first fault that Validation.contact reports for a blank
        // subject.
        assertEquals("Enter a subject.", ShadowToast.getTextOfLatestToast())
        assertTrue(site.contacts().isEmpty())

        rule.field("Subject").performTextInput("Station request")
        rule.onNodeWithText("Send message").performClick()
        await { it.contact.sentMessage != null }
        rule.onNodeWithText("Thanks, Guest Listener. Your message has been sent.").assertExists()
        // Exactly one message reached the site, and it carries the subject typed in.
        assertEquals("Station request", site.contacts().single()["subject"])
    }

    @Test
    fun aboutShowsTheStandInsStationCount() {
        // Counts the non-blank lines of the site's station file that do not start with #, less
        // one.
        val seeded = File("stubs/stations.tsv").readLines().count { it.isNotBlank() && !it.startsWith("#") } - 1
        rule.tapInList("About WeldeRel Radio")
        await { it.about.stationCount != null }
        // The About screen must show that same count.
        rule.onNodeWithText(seeded.toString()).assertExists()
        rule.onNodeWithText("Live stations").assertExists()
    }
}
