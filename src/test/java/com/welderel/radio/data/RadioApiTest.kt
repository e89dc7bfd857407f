/*
 * Runs RadioApi against a local RadioSite server seeded with users, stations, favourites and a
 * conversation. Each test builds its own client, signs in where needed, and checks the mapped
 * results or the server's request log. Failures are checked through the status and message that
 * ApiException carries.
 */
package com.welderel.radio.data

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.RadioSite
import java.net.ServerSocket

/** RadioApi against the site stand-in (stubs/RadioSite.java): seed users aisyah and ben. */
class RadioApiTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly started site,
     * and origin is read once from it.
     */
    private val site = RadioSite.start(0)
    private val origin = site.origin()

    /**
     * Runs after each test so no server outlives its test.
     */
    @After
    fun stop() = site.stop()

    @Test
    fun mapsStationsConversationsAndMessages() = runBlocking {
        val api = RadioApi(origin)
        val aisyah = api.login("aisyah", "listen-pass-2")
        val saved = api.favorites()
        // The seeded favourites come back in this order, id 4 before id 1, and every saved station
        // is flagged as favourited.
        assertEquals(listOf(4, 1), saved.map { it.id })
        assertTrue(saved.all { it.favorited })
        // A limit of 100 is used so that station 1 is in the single page fetched.
        val station = api.search(limit = 100).stations.first { it.id == 1 }
        // The stream address is built on the site's own origin, so it follows whatever port the
        // site got.
        assertEquals("$origin/stream/1", station.streamUrl)
        assertTrue(station.favorited)
        assertTrue(station.name.isNotBlank() && station.countryCode.length == 2)

        val chat = api.conversations().single()
        assertEquals("ben", chat.username)
        assertEquals(1, chat.unread)
        assertEquals("Try Lo-Fi Lantern next, it's great for studying.", chat.lastMessage)
        assertTrue(chat.lastAt.isNotBlank())

        val thread = api.messages(chat.userId)
        assertEquals(3, thread.size)
        // The mine flags must follow the sender: only the middle message was sent by the signed-in
        // user, as the next two asserts check.
        assertEquals(listOf(false, true, false), thread.map { it.mine })
        assertEquals("Yes, lovely set. Listening now.", thread[1].text)
        assertEquals(aisyah.id, thread[1].senderId)
    }

    @Test
    fun postWithStaleTokenIsRetriedOnce() = runBlocking {
        val api = RadioApi(origin)
        // Signing in gives the session a new token, so the token cached for login is stale now.
        api.login("ben", "listen-pass-3")
        assertTrue(api.toggleFavorite(2))
        // The site logs each request with its status; exactly one rejected try followed by one
        // success shows the client retries once and no more.
        val tries = site.requests().filter { it.startsWith("POST toggle_favorite") }
        assertEquals(listOf("POST toggle_favorite 419", "POST toggle_favorite 200"), tries)
    }

    @Test
    fun sessionSurvivesANewClientOnTheSameStore() = runBlocking {
        // Both clients share this store, so the second one sees the first one's session; a fresh
        // store has no session and me() gives null.
        val store = MemorySessionStore()
        RadioApi(origin, store).login("ben", "listen-pass-3")
        assertEquals("ben", RadioApi(origin, store).me()?.username)
        assertEquals(null, RadioApi(origin, MemorySessionStore()).me())
    }

    @Test
    fun errorReplyCarriesTheSiteMessage() = runBlocking {
        try {
            RadioApi(origin).login("ben", "wrong-password")
            fail("login with a wrong password succeeded")
        } catch (e: ApiException) {
            assertEquals(401, e.status)
            assertEquals("Wrong username/email or password.", e.message)
        }
    }

    @Test
    fun unreachableSiteIsAConnectionFailure() = runBlocking {
        // The socket is closed by use, so the port was valid but nothing listens on it now.
        val closed = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        try {
            RadioApi(closed).login("ben", "listen-pass-3")
            fail("login without a site succeeded")
        } catch (e: ApiException) {
            // Status 0 marks a failure with no HTTP reply at all.
            assertEquals(0, e.status)
        }
    }
}
