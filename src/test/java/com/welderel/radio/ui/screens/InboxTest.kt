package com.welderel.radio.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.welderel.radio.MainActivity
import com.welderel.radio.RadioPlaybackService
import com.welderel.radio.StandInSite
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InboxTest {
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

    private fun fromBen() = site.messages().single { it["message"] == "Try Lo-Fi Lantern next, it's great for studying." }

    @Test
    fun threadIsReadRepliedToAndPruned() {
        vm.login("aisyah", "listen-pass-2")
        rule.idleUntil { vm.state.value.user != null }
        rule.onNodeWithText("Inbox").performClick()
        rule.idleUntil { vm.state.value.chat.conversations.isNotEmpty() }
        rule.onNodeWithText("ben").assertExists()
        rule.onNodeWithContentDescription("1 unread").assertExists()

        // Opening shows the thread and marks ben's last message read at the site.
        rule.onNodeWithText("ben").performClick()
        rule.idleUntil { fromBen()["is_read"] == true }
        rule.onNodeWithText("Hi Aisyah! Have you heard Jazz FM KL this morning?").assertExists()
        rule.onNodeWithText("Try Lo-Fi Lantern next, it's great for studying.").assertExists()

        rule.onNode(hasSetTextAction()).performTextInput("On it, thanks Ben!")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.idleUntil { vm.state.value.chat.messages.any { it.text == "On it, thanks Ben!" } }
        rule.onNodeWithText("On it, thanks Ben!").assertExists()
        assertEquals(vm.state.value.user!!.id, site.messages().single { it["message"] == "On it, thanks Ben!" }["sender_id"])

        // A long press asks first; deleting removes the message here and at the site.
        rule.onNodeWithText("On it, thanks Ben!").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        rule.idleUntil { vm.state.value.chat.messages.none { it.text == "On it, thanks Ben!" } }
        rule.onNodeWithText("On it, thanks Ben!").assertDoesNotExist()

        // Back to the list, where the unread badge is gone; the site's thread no longer holds the reply.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("1 unread").assertDoesNotExist()
        rule.onNodeWithText("ben").performClick()
        rule.idleUntil { vm.state.value.chat.run { !messagesLoading && messages.isNotEmpty() } }
        rule.onNodeWithText("Try Lo-Fi Lantern next, it's great for studying.").assertExists()
        rule.onNodeWithText("On it, thanks Ben!").assertDoesNotExist()
    }

    @Test
    fun guestIsAskedToSignIn() {
        rule.onNodeWithText("Inbox").performClick()
        rule.onNodeWithText("Sign in to read messages").assertExists()
        rule.onNodeWithText("Sign in").performClick()
        rule.waitForIdle()
        assertTrue(vm.state.value.authPrompt)
        rule.onNodeWithText("Continue with Google").assertExists()
    }
}
