/*
 * Talks to the site's JSON API over HttpURLConnection and maps org.json responses into the app's
 * model types. Each public suspend method builds a parameter map and calls get or post, which move
 * onto Dispatchers.IO and hand off to execute. execute adds api=1 and the action, appends a CSRF
 * token to POST bodies, sends the shared cookie jar, absorbs Set-Cookie replies and turns non-2xx
 * codes into ApiException. The cookie map is loaded from the SessionStore at construction and
 * written back after every change, so the session survives restarts. The CSRF token is fetched
 * lazily from an HTML page on the first POST and cached until a 419 or logout clears it.
 */
package com.welderel.radio.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native API client built on HttpURLConnection + org.json.
 *
 * Every request targets the site's JSON API: {origin}/index.php?api=1&action=…
 * Session state lives in cookies, persisted through the [SessionStore].
 *
 * Networking is blocking under the hood, so every call runs inside
 * withContext(Dispatchers.IO) — callers stay on the coroutine side.
 */
class RadioApi(
    /** Site origin. */
    private val origin: String = "https://radio.example",
    private val session: SessionStore = MemorySessionStore()
) {
    /** name=value pairs of the Set-Cookie values we have received. */
    private val cookies = linkedMapOf<String, String>()

    /** Cached CSRF token read from the site's <meta name="csrf-token"> tag. */
    @Volatile private var csrfToken: String? = null

    /**
     * Restores the cookie jar from the session text, one name=value per line as persistCookies
     * writes it. The empty fallbacks of substringBefore and substringAfter make a line without '='
     * yield empty strings, so that line is skipped.
     */
    init {
        session.read()?.lineSequence()?.forEach { line ->
            val name = line.substringBefore('=', "").trim()
            // Only the first '=' splits the line, so 'tok=a=b' keeps the value 'a=b', and
            // surrounding spaces are trimmed from both sides.
            val value = line.substringAfter('=', "").trim()
            if (name.isNotEmpty() && value.isNotEmpty()) cookies[name] = value
        }
    }

    // ------------------------------------------------------------------ discovery

    suspend fun random(limit: Int = 40): List<Station> =
        stations(get("random_stations", mapOf("limit" to "$limit")))

    /**
     * Optional filters are sent only when non-blank, leaving absent ones to the server's defaults;
     * page, limit and sort are always sent.
     */
    suspend fun search(
        query: String = "",
        countryCode: String = "",
        tag: String = "",
        page: Int = 1,
        limit: Int = 40,
        sort: String = "popular",
        language: String = ""
    ): SearchResult {
        val params = linkedMapOf(
            "page" to "$page",
            "limit" to "$limit",
            "sort" to sort
        )
        if (query.isNotBlank()) params["q"] = query.trim()
        // Country codes are upper-cased and tags and languages lower-cased, so 'my' is sent as
        // 'MY'.
        if (countryCode.isNotBlank()) params["country"] = countryCode.uppercase()
        if (tag.isNotBlank()) params["tag"] = tag.lowercase()
        if (language.isNotBlank()) params["language"] = language.lowercase()
        // The body is parsed once here for the paging fields and serialised back to text because
        // stations() takes a string. A missing page falls back to the requested page, and a
        // missing pages field falls back to 1.
        val json = JSONObject(get("search", params))
        return SearchResult(
            stations = stations(json.toString()),
            total = json.optInt("total", 0),
            page = json.optInt("page", page),
            pages = json.optInt("pages", 1)
        )
    }

    /** Most-played stations. */
    suspend fun popular(limit: Int = 20): List<Station> =
        stations(get("popular", mapOf("limit" to "$limit")))

    /**
     * Rows without an iso_3166_1 code are dropped, and a missing name falls back to the code
     * itself, so {"iso_3166_1":"MY"} yields Country("MY", "MY", 0).
     */
    suspend fun countries(): List<Country> {
        val root = JSONObject(get("countries"))
        val array = root.optJSONArray("countries") ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val code = item.optString("iso_3166_1")
            if (code.isBlank()) null
            else Country(code, item.optString("name", code), item.optInt("stationcount", 0))
        }
    }

    /** Available languages with their station counts. */
    suspend fun languages(): List<Language> {
        val root = JSONObject(get("languages"))
        val array = root.optJSONArray("languages") ?: JSONArray()
        // Entries whose language is blank are skipped rather than mapped to an empty name.
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val name = item.optString("language")
            if (name.isBlank()) null else Language(name, item.optInt("count", 0))
        }
    }

    /** Stations similar to the given one. */
    suspend fun similarStations(stationId: Int, limit: Int = 5): List<Station> {
        // A non-positive id returns an empty list without any network request.
        if (stationId <= 0) return emptyList()
        val params = mapOf(
            "station_id" to "$stationId",
            "limit" to "$limit"
        )
        return stations(
            JSONObject(get("similar_stations", params)).toString()
        )
    }

    /** Recently played stations. */
    suspend fun recent(limit: Int = 12): List<Station> =
        recentDetailed(limit).stations

    /** Recent stations plus the listening-activity totals. */
    suspend fun recentDetailed(limit: Int = 12): RecentResult {
        // A missing stats object gives all-zero totals; seconds is read as a Long.
        val json = JSONObject(get("recent", mapOf("limit" to "$limit")))
        val stats = json.optJSONObject("stats")
        val listening = ListeningStats(
            plays = stats?.optInt("plays", 0) ?: 0,
            stations = stats?.optInt("stations", 0) ?: 0,
            seconds = stats?.optLong("seconds", 0L) ?: 0L
        )
        return RecentResult(stations(json.toString()), listening)
    }

    /**
     * A blank uuid returns null without a request, and a response lacking a station object also
     * yields null.
     */
    suspend fun lookup(uuid: String): Station? {
        if (uuid.isBlank()) return null
        val json = JSONObject(get("station_lookup", mapOf("uuid" to uuid.trim())))
        return json.optJSONObject("station")?.let { station(it) }
    }

    suspend fun favorites(page: Int = 1, limit: Int = 50): List<Station> {
        val json = JSONObject(get("favorites", mapOf("page" to "$page", "limit" to "$limit")))
        val array = json.optJSONArray("favorites") ?: JSONArray()
        // Every row is marked favorited whatever its own is_favorited flag says, because it came
        // from the favorites list.
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let { station(it).copy(favorited = true) }
        }
    }

    // ------------------------------------------------------------------ account

    /** Current session user, or null when signed out. */
    suspend fun me(): User? {
        val json = JSONObject(get("me"))
        // Anything but authenticated true counts as signed out, even when a user object is
        // present.
        if (!json.optBoolean("authenticated", false)) return null
        return json.optJSONObject("user")?.let { user(it) }
    }

    /** Register a new account. */
    suspend fun register(
        username: String,
        email: String,
        password: String,
        passwordConfirm: String,
        remember: Boolean = true
    ) {
        val params = mapOf(
            "username" to username.trim(),
            "email" to email.trim(),
            "password" to password,
            "password_confirm" to passwordConfirm,
            "remember" to if (remember) "1" else "0"
        )
        // A response without success true throws with status 422 and the site's error text or a
        // fallback. On success nothing is returned and the user is not fetched here.
        val json = JSONObject(post("register", params))
        if (!json.optBoolean("success", false)) {
            throw ApiException(422, json.optString("error", "Registration failed."))
        }
    }

    /** Send the contact form. */
    suspend fun sendContact(name: String, email: String, subject: String, message: String): String {
        val params = mapOf(
            "name" to name.trim(),
            "email" to email.trim(),
            "subject" to subject.trim(),
            "message" to message.trim()
        )
        val json = JSONObject(post("send_contact", params))
        if (!json.optBoolean("success", false)) {
            throw ApiException(422, json.optString("error", "Message could not be sent."))
        }
        // The site's own message is returned when present; otherwise the fixed text is used.
        return json.optString("message", "Message sent. We'll get back to you soon.")
    }

    /** Update username/email. */
    suspend fun updateProfile(username: String, email: String) {
        val params = mapOf("username" to username.trim(), "email" to email.trim())
        val json = JSONObject(post("update_profile", params))
        if (!json.optBoolean("success", false)) {
            throw ApiException(422, json.optString("error", "Profile could not be updated."))
        }
    }

    /** Change the password; returns the site's message. */
    suspend fun changePassword(currentPassword: String, newPassword: String, confirmPassword: String): String {
        val params = mapOf(
            "current_password" to currentPassword,
            "new_password" to newPassword,
            "confirm_password" to confirmPassword
        )
        val json = JSONObject(post("change_password", params))
        if (!json.optBoolean("success", false)) {
            throw ApiException(422, json.optString("error", "Password could not be changed."))
        }
        return json.optString("message", "Password changed.")
    }

    /** Request a password-reset email. */
    suspend fun requestPasswordReset(email: String): String {
        val params = mapOf("email" to email.trim())
        val json = JSONObject(post("request_password_reset", params))
        if (!json.optBoolean("success", false)) {
            throw ApiException(422, json.optString("error", "Could not send the reset link."))
        }
        return json.optString("message", "Check your email for the reset link.")
    }

    /** Report a broken/bad station. */
    suspend fun reportStation(stationId: Int, reason: String): String {
        val params = mapOf("station_id" to "$stationId", "reason" to reason)
        val json = JSONObject(post("report_station", params))
        // Unlike the account actions, failure here is detected by a non-blank error field rather
        // than a missing success flag, so a response with neither field counts as success.
        if (json.optString("error", "").isNotBlank()) {
            throw ApiException(422, json.optString("error"))
        }
        return json.optString("message", "Thanks — the report was sent.")
    }

    /** Mark messages read. */
    suspend fun markMessagesRead(ids: List<Int>) {
        // An empty list sends nothing. The ids go as one comma-joined field, so [3, 7] becomes
        // '3,7', and the response body is ignored.
        if (ids.isEmpty()) return
        post("mark_messages_read", mapOf("ids" to ids.joinToString(",")))
    }

    /** Delete one message (POST + CSRF). Throws on denial. */
    suspend fun deleteMessage(messageId: Int) {
        val json = JSONObject(post("delete_message", mapOf("message_id" to "$messageId")))
        if (json.optString("error", "").isNotBlank()) {
            throw ApiException(422, json.optString("error"))
        }
    }

    suspend fun clearRecent() {
        // The form carries only the CSRF token. The body is ignored, but non-2xx statuses still
        // throw from execute.
        post("clear_recent", emptyMap())
    }

    /**
     * Sign in with login and password — returns the signed-in user. Throws
     * ApiException with the site's own message for bad credentials.
     */
    suspend fun login(login: String, password: String, remember: Boolean = true): User {
        // The login identifier is trimmed, but the password is sent exactly as typed.
        val params = mapOf(
            "login" to login.trim(),
            "password" to password,
            "remember" to if (remember) "1" else "0"
        )
        val json = JSONObject(post("login", params))
        if (!json.optBoolean("success", false)) {
            // A missing success flag maps to 401, while a success without a user object maps to
            // 500 below.
            throw ApiException(401, json.optString("error", "Sign-in failed."))
        }
        return json.optJSONObject("user")?.let { user(it) }
            ?: throw ApiException(500, "Unexpected response.")
    }

    /** Sign out: ends the session via the site and clears the persisted cookies. */
    suspend fun logout() {
        // Any failure of the server call is swallowed so the local sign-out below always runs.
        runCatching { post("logout", emptyMap()) } // best-effort server-side sign-out
        // Emptying and persisting the jar clears the stored session text. Dropping the token makes
        // the next POST fetch a fresh one without the old cookies.
        synchronized(this) { cookies.clear() }
        persistCookies()
        csrfToken = null
    }

    /** Sign in with a Google ID token through the google_login action. */
    suspend fun loginWithGoogle(idToken: String): User {
        val params = mapOf(
            "id_token" to idToken,
            "remember" to "1"
        )
        val json = JSONObject(post("google_login", params))
        if (!json.optBoolean("success", false)) {
            throw ApiException(401, json.optString("error", "Google sign-in failed."))
        }
        return json.optJSONObject("user")?.let { user(it) }
            ?: throw ApiException(500, "Unexpected response.")
    }

    /** Whether the site has Google sign-in enabled and configured, plus its client id. */
    suspend fun socialStatus(): SocialStatus {
        val json = JSONObject(get("social_config"))
        val google = json.optJSONObject("google") ?: return SocialStatus()
        val clientId = google.optString("client_id", "").trim()
        // Google counts as available only when enabled, configured and a non-blank client id all
        // hold. The client id is still returned when a flag is false.
        val enabled = google.optBoolean("enabled", false) && google.optBoolean("configured", false) && clientId.isNotBlank()
        return SocialStatus(googleEnabled = enabled, googleClientId = clientId)
    }

    /** Toggle favorite; returns true when the station is now favorited. */
    suspend fun toggleFavorite(stationId: Int): Boolean {
        val json = JSONObject(post("toggle_favorite", mapOf("station_id" to "$stationId")))
        // Any status other than 'added', including a missing one, is read as not favorited.
        return json.optString("status") == "added"
    }

    /** Best-effort play record; failures are ignored. */
    suspend fun recordPlay(stationId: Int) {
        if (stationId <= 0) return
        // Non-positive ids are ignored, and runCatching discards both ApiException and connection
        // failures, so callers never see an error.
        runCatching { post("record_play", mapOf("station_id" to "$stationId")) }
    }

    /** Tell the server this station is actively being listened to now; failures are ignored. */
    suspend fun heartbeat(stationId: Int) {
        if (stationId <= 0) return
        runCatching { post("play_heartbeat", mapOf("station_id" to "$stationId")) }
    }

    // ------------------------------------------------------------------ chat

    /** Chat conversation list for the signed-in user. */
    suspend fun conversations(): List<Conversation> {
        val json = JSONObject(get("conversations"))
        val array = json.optJSONArray("conversations") ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            val row = array.optJSONObject(index) ?: return@mapNotNull null
            // Missing fields fall back to defaults: other_user_id becomes 0 and username becomes
            // 'Listener'.
            Conversation(
                userId = row.optInt("other_user_id", 0),
                username = row.optString("username", "Listener"),
                email = row.optString("email", ""),
                lastMessage = row.optString("last_message", ""),
                lastAt = row.optString("last_message_at", ""),
                unread = row.optInt("unread_count", 0)
            )
        }
    }

    /** Full conversation thread with the other user. */
    suspend fun messages(userId: Int): List<ChatMessage> {
        val json = JSONObject(get("get_messages", mapOf("user_id" to "$userId")))
        val array = json.optJSONArray("messages") ?: JSONArray()
        // Costs a second request to learn the signed-in user's id. When me() returns null the id
        // is 0, and a message then counts as mine only if its sender_id also reads 0.
        val meId = me()?.id ?: 0
        return (0 until array.length()).mapNotNull { index ->
            val row = array.optJSONObject(index) ?: return@mapNotNull null
            ChatMessage(
                id = row.optInt("id", 0),
                senderId = row.optInt("sender_id", 0),
                receiverId = row.optInt("receiver_id", 0),
                text = row.optString("message", ""),
                createdAt = row.optString("created_at", ""),
                attachment = row.optString("attachment_path", ""),
                mine = row.optInt("sender_id", 0) == meId
            )
        }
    }

    /** Send a chat message. */
    suspend fun sendMessage(receiverId: Int, text: String): Boolean {
        val json = JSONObject(post("send_message", mapOf(
            "receiver_id" to "$receiverId",
            "message" to text
        )))
        // Returns the success flag instead of throwing, so a refused send yields false. HTTP
        // errors still throw from execute.
        return json.optBoolean("success", false)
    }

    // ------------------------------------------------------------------ transport

    /** One GET request — runs on Dispatchers.IO for the blocking HttpURLConnection. */
    private suspend fun get(action: String, params: Map<String, String> = emptyMap()): String =
        withContext(Dispatchers.IO) {
            execute(action, params, post = false)
        }

    /** One POST with the session CSRF token — retried once on a 419 stale token. */
    private suspend fun post(action: String, params: Map<String, String>): String =
        withContext(Dispatchers.IO) {
            // Starting at attempt 0 lets execute make its single retry after a 419.
            execute(action, params, post = true, attempt = 0)
        }

    /**
     * Sends one request and returns the body of a 2xx response. GET params follow api and action
     * in the query; POST params go in a form body with csrf_token added last. A GET for 'me'
     * targets {origin}/index.php?api=1&action=me.
     */
    private fun execute(action: String, params: Map<String, String>, post: Boolean, attempt: Int = 0): String {
        val all = linkedMapOf("api" to "1", "action" to action)
        if (!post) all.putAll(params)
        val url = "$origin/index.php?${encode(all)}"

        val body = if (post) {
            val form = linkedMapOf<String, String>()
            form.putAll(params)
            // The first time, ensureCsrf makes its own blocking page request before this
            // connection is opened.
            form["csrf_token"] = ensureCsrf()
            encode(form)
        } else null

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            // Redirects are not followed, so a 3xx reply reaches the status check below and throws
            // as a failure.
            instanceFollowRedirects = false
            requestMethod = if (post) "POST" else "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", "en")
            setRequestProperty("User-Agent", "ExampleRadio/2.0 (Android)")
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
            // No Cookie header is sent while the jar is empty.
            cookieHeader()?.let { setRequestProperty("Cookie", it) }
        }

        // Connection failures surface when the body is written or the status code is read, and
        // they become ApiException with code 0.
        val code = try {
            if (post && body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                // The body is buffered rather than streamed: in streaming mode the JVM's connection
                // drops a 401 reply's body, and with it the site's error message.
                connection.outputStream.use { it.write(bytes) }
            }
            connection.responseCode
        } catch (e: IOException) {
            connection.disconnect()
            throw ApiException(0, "No connection to the station network.")
        }
        // Cookies are absorbed for every status, errors included, so a session cookie set on a 4xx
        // reply is still kept.
        absorbCookies(connection)
        // Non-2xx bodies come from errorStream, which may be null; orEmpty then gives empty text.
        // A read that fails (a timeout, a dropped connection) is a connection failure too.
        val text = try {
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } catch (e: IOException) {
            throw ApiException(0, "No connection to the station network.")
        } finally {
            connection.disconnect()
        }

        // 419 = stale CSRF token: refresh the token and retry exactly once.
        if (code == 419 && attempt == 0) {
            // Dropping the token makes ensureCsrf fetch a fresh one during the retry. Attempt 1
            // blocks any further retry, so a second 419 throws. A GET that returns 419 is also
            // retried.
            csrfToken = null
            return execute(action, params, post = post, attempt = 1)
        }
        if (code !in 200..299) {
            throw ApiException(code, errorMessage(text, code))
        }
        return text
    }

    /** Read the site landing page once to pick up the CSRF token meta. */
    private fun ensureCsrf(): String {
        // Once a token has been stored, it is returned without any request.
        csrfToken?.let { return it }
        val html = plainGet("$origin/")
        // Takes the first capture group of CSRF. When the page has no match or plainGet failed,
        // the stored token is empty.
        val token = CSRF.find(html)?.groupValues?.getOrNull(1).orEmpty()
        csrfToken = token
        return token
    }

    /** Bare GET that still participates in the cookie jar (for the CSRF page). */
    private fun plainGet(url: String): String {
        // Unlike execute, this leaves the redirect setting at its default and asks for HTML.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            setRequestProperty("User-Agent", "ExampleRadio/2.0 (Android)")
            cookieHeader()?.let { setRequestProperty("Cookie", it) }
        }
        // Any IOException, including a non-2xx status raised when inputStream is read, returns
        // empty text. Cookies are absorbed only when the read succeeds.
        return try {
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            absorbCookies(connection)
            text
        } catch (e: IOException) {
            ""
        } finally {
            connection.disconnect()
        }
    }

    @Synchronized
    private fun cookieHeader(): String? {
        if (cookies.isEmpty()) return null
        // Entries are joined in insertion order, so {a=1, b=2} gives 'a=1; b=2'.
        return cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    @Synchronized
    private fun absorbCookies(connection: HttpURLConnection) {
        // Header names are matched case-insensitively, and the null key of the status line fails
        // the equals check.
        val setCookies = connection.headerFields.entries
            .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { it.value.orEmpty() }
        if (setCookies.isEmpty()) return
        for (header in setCookies) {
            // Only the part before the first ';' holds the name=value pair; attributes such as
            // Path are dropped.
            val pair = header.substringBefore(';')
            val name = pair.substringBefore('=', "").trim()
            val value = pair.substringAfter('=', "").trim()
            if (name.isEmpty()) continue
            // An empty value or a past expiry removes the cookie, so 'sid=; Max-Age=0' deletes sid
            // from the jar.
            if (value.isEmpty() || header.contains("expires=Thu, 01 Jan 1970", ignoreCase = true) ||
                header.contains("max-age=0", ignoreCase = true)
            ) {
                cookies.remove(name)
            } else {
                cookies[name] = value
            }
        }
        // The jar is written back after every response that carried Set-Cookie headers.
        persistCookies()
    }

    @Synchronized
    private fun persistCookies() {
        // Writes one name=value per line, the same format the init block reads back.
        session.write(cookies.entries.joinToString("\n") { "${it.key}=${it.value}" })
    }

    // ------------------------------------------------------------------ mapping

    private fun stations(json: String): List<Station> {
        val root = JSONObject(json)
        val array = root.optJSONArray("stations") ?: JSONArray()
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let { station(it) }
        }
    }

    /**
     * Several fields try alternative keys through text(), the first usable one winning, so
     * url_resolved is preferred over url for streamUrl. A blank name becomes 'Unknown station',
     * and logos from a placeholder image service become empty.
     */
    private fun station(row: JSONObject): Station = Station(
        id = row.optInt("id", 0),
        uuid = row.text("uuid", "station_uuid"),
        name = row.text("name").ifBlank { "Unknown station" },
        streamUrl = row.text("url_resolved", "url"),
        artwork = row.text("favicon", "favicon_url").let {
            // Placeholder-service favicons are treated as "no logo".
            if ("via.placeholder.com" in it) "" else it
        },
        country = row.text("country"),
        countryCode = row.text("countrycode", "country_code"),
        tags = row.text("tags"),
        language = row.text("language"),
        codec = row.text("codec"),
        bitrate = row.optInt("bitrate", 0),
        votes = row.optInt("votes", 0),
        favorited = row.optBoolean("is_favorited", false),
        homepage = row.text("homepage")
    )

    /**
     * Missing user fields fall back to defaults: username 'Listener', role 'user' and id 0.
     */
    private fun user(row: JSONObject): User = User(
        id = row.optInt("id", 0),
        username = row.optString("username", "Listener"),
        email = row.optString("email", ""),
        role = row.optString("role", "user"),
        avatar = row.optString("avatar", "")
    )

    /** First non-blank, non-"null" value of several alternative keys. */
    private fun JSONObject.text(vararg keys: String): String {
        for (key in keys) {
            val value = optString(key, "")
            // Whitespace-only values and the literal text 'null' count as missing, so the next key
            // is tried.
            if (value.isNotBlank() && value != "null") return value
        }
        return ""
    }

    private fun errorMessage(body: String, code: Int): String {
        // A non-JSON body makes the parse fail and falls through to the status table, so an HTML
        // page served with 503 yields 'The server had a problem. Try again.'
        val message = runCatching { JSONObject(body).optString("error", "") }.getOrDefault("")
        if (message.isNotBlank()) return message
        return when (code) {
            401 -> "Please sign in to continue."
            403 -> "You do not have access to this."
            429 -> "Too many attempts. Please wait a moment."
            in 500..599 -> "The server had a problem. Try again."
            else -> "Request failed ($code)."
        }
    }

    /**
     * URLEncoder uses form encoding, so a space becomes '+' and 'jazz fm' is sent as 'jazz+fm'.
     */
    private fun encode(params: Map<String, String>): String =
        params.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }

    private companion object {
        // Connect and read timeouts in milliseconds.
        const val CONNECT_TIMEOUT = 15_000
        const val READ_TIMEOUT = 25_000

        /**
         * Matches only when name comes before content inside the tag, and captures the content
         * value.
         */
        val CSRF = Regex("""name="csrf-token"[^>]*content="([^"]+)"""")
    }
}
