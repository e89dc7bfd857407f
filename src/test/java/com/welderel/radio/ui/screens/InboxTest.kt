/*
 * Tests the Inbox tab: a signed-in user opens a conversation, replies, deletes the reply and
 * returns to the list, and a guest is asked to sign in. Each step is checked on screen and in the
 * site's message records, which fromBen reads.
 */
package com.welderel.radio.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.welderel.radio.RunningAppTest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Inbox tab: conversation list, thread, reply and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InboxTest : RunningAppTest() {
    /**
     * Each test starts from a freshly launched activity.
     */
    @Before
    fun start() {
        launch()
    }

    /**
     * single fails unless exactly one message at the site has this text.
     */
    private fun fromBen() = site.messages().single { it["message"] == "Try Lo-Fi Lantern next, it's great for studying." }

    @Test
    fun threadIsReadRepliedToAndPruned() {
        // Signs in through the view model, not the sheet, so the test starts at the Inbox.
        vm.login("aisyah", "listen-pass-2")
        await { it.user != null }
        rule.onNodeWithText("Inbox").performClick()
        await { it.chat.conversations.isNotEmpty() }
        rule.onNodeWithText("ben").assertExists()
        // The unread badge is found by its content description.
        rule.onNodeWithContentDescription("1 unread").assertExists()

        // Opening shows the thread and marks ben's last message read at the site.
        rule.onNodeWithText("ben").performClick()
        // Polls the site until the opened conversation's last message is flagged read.
        awaitUi { fromBen()["is_read"] == true }
        rule.onNodeWithText("Hi Aisyah! Have you heard Jazz FM KL this morning?").assertExists()
        rule.onNodeWithText("Try Lo-Fi Lantern next, it's great for studying.").assertExists()

        // The thread screen has exactly one text field, the reply box.
        rule.onNode(hasSetTextAction()).performTextInput("On it, thanks Ben!")
        rule.onNodeWithContentDescription("Send").performClick()
        await { s -> s.chat.messages.any { it.text == "On it, thanks Ben!" } }
        rule.onNodeWithText("On it, thanks Ben!").assertExists()
        // The stored reply's sender must be the signed-in user.
        assertEquals(vm.state.value.user!!.id, site.messages().single { it["message"] == "On it, thanks Ben!" }["sender_id"])

        // A long press asks first; deleting removes the message here and at the site.
        rule.onNodeWithText("On it, thanks Ben!").performTouchInput { longClick() }
        // Delete confirms the removal that the long press offered.
        rule.onNodeWithText("Delete").performClick()
        await { s -> s.chat.messages.none { it.text == "On it, thanks Ben!" } }
        rule.onNodeWithText("On it, thanks Ben!").assertDoesNotExist()

        // Back to the list, where the unread badge is gone; the site's thread no longer holds the reply.
        rule.onNodeWithContentDescription("Back").performClick()
        // The badge is gone because opening the thread marked its message read.
        rule.onNodeWithContentDescription("1 unread").assertDoesNotExist()
        rule.onNodeWithText("ben").performClick()
        // Reopening reloads the thread from the site, so the reply's absence here comes from the
        // site, not from local state.
        await { it.chat.run { !messagesLoading && messages.isNotEmpty() } }
        rule.onNodeWithText("Try Lo-Fi Lantern next, it's great for studying.").assertExists()
        rule.onNodeWithText("On it, thanks Ben!").assertDoesNotExist()
    }

    @Test
    fun guestIsAskedToSignIn() {
        rule.onNodeWithText("Inbox").performClick()
        rule.onNodeWithText("Sign in to read messages").assertExists()
        // Tapping Sign in raises authPrompt, which opens the sign-in sheet.
        rule.onNodeWithText("Sign in").performClick()
        await { it.authPrompt }
        rule.onNodeWithText("Continue with Google").assertExists()
    }
}
