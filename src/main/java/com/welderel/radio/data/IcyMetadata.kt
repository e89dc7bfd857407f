/*
 * Fetches the current song title from a radio stream by opening one HTTP connection with ICY
 * metadata requested, skipping the audio bytes before the first metadata block, and handing that
 * block to parse. parse decodes the bytes, pulls out the StreamTitle value and filters
 * placeholders, and can also be called on a block read elsewhere. Every failure collapses to a
 * null title, and the connection is always disconnected.
 */
package com.welderel.radio.data

import java.io.EOFException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the live "now playing" title inside a Shoutcast / Icecast audio stream itself.
 *
 * Each request carries `Icy-MetaData: 1`. A station that speaks the protocol answers with an
 * `icy-metaint` header, the number of audio bytes that come before each metadata block. The
 * block is decoded as UTF-8 first; only bytes that are not valid UTF-8 fall back to Latin-1,
 * which decodes anything.
 *
 * A stream without ICY metadata (an HLS manifest, for instance) simply yields no title.
 */
object IcyMetadata {

    /**
     * Group 1 holds the text up to the quote that ends the field (before ';', a NUL pad or the end),
     * so StreamTitle='Artist - Song'; gives Artist - Song, and an apostrophe inside stays.
     */
    private val TITLE = Regex("""StreamTitle='(.*?)'(?=;|\u0000|$)""", RegexOption.IGNORE_CASE)

    /** The largest audio interval before the metadata block that is worth skipping. */
    private const val MAX_INTERVAL = 131072

    /** The most a metadata block can hold: a length byte counting 16-byte units, up to 255. */
    private const val MAX_META_BYTES = 16 * 255

    /**
     * Extracts the ICY `StreamTitle` from a metadata block (the body that follows the length byte).
     *
     * Blank titles and the placeholders "unknown" and "unknown - unknown" give `null`; the rest is
     * cut to 160 characters.
     */
    fun parse(block: ByteArray): String? {
        if (block.isEmpty()) return null

        // Any NUL characters inside the title become spaces before trimming.
        return TITLE.find(decode(block))?.groupValues?.getOrNull(1)
            ?.replace('\u0000', ' ')
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeUnless { it.equals("unknown", ignoreCase = true) }
            ?.takeUnless { it.equals("unknown - unknown", ignoreCase = true) }
            ?.take(160)
    }

    /**
     * Connects, skips one audio interval, and reads the following metadata block.
     *
     * Null for anything that is not an HTTP ICY stream, anything that never sends a title, and
     * anything that fails or does not answer within [timeoutMs].
     */
    suspend fun fetch(streamUrl: String, timeoutMs: Int = 8_000): String? = withContext(Dispatchers.IO) {
        // Accepts both http and https; any other scheme returns null without connecting.
        if (!streamUrl.startsWith("http", ignoreCase = true)) return@withContext null

        var connection: HttpURLConnection? = null
        try {
            connection = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                setRequestProperty("Icy-MetaData", "1")
                setRequestProperty("Accept", "*/*")
                setRequestProperty("User-Agent", "TunerApp/2.0 (Android)")
            }

            // No interval means no ICY frame in this stream.
            val interval = connection.getHeaderField("icy-metaint")?.trim()?.toIntOrNull()
            // A stream that sends no interval, or an interval that is zero, negative or above
            // 131072 bytes, gives null before any audio is read.
            if (interval == null || interval <= 0 || interval > MAX_INTERVAL) return@withContext null

            connection.inputStream.use { input ->
                discard(input, interval)

                // A read of -1 means the stream ended, and 0 means this interval carries no
                // metadata; both give null.
                val units = input.read()
                if (units <= 0) return@use null

                // The length byte counts 16-byte units.
                val buf = ByteArray(minOf(units * 16, MAX_META_BYTES))
                readFully(input, buf)
                parse(buf)
            }
        } catch (e: Exception) {
            // Gone, slow or refusing: no title.
            null
        } finally {
            // Runs on every path, including early returns and failures, so no connection is left
            // open.
            connection?.disconnect()
        }
    }

    /**
     * REPORT makes invalid input throw instead of inserting replacement characters, and that throw
     * is what triggers the Latin-1 fallback below.
     */
    private fun decode(block: ByteArray): String = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(block))
            .toString()
    } catch (e: CharacterCodingException) {
        String(block, Charsets.ISO_8859_1)
    }

    /** Reads and discards exactly [count] bytes, or throws the EOF that ends the attempt. */
    private fun discard(input: InputStream, count: Int) {
        val scratch = ByteArray(8192)
        var left = count
        while (left > 0) {
            // Asks for no more than the bytes still left, so it never consumes the metadata length
            // byte that follows the audio.
            val n = input.read(scratch, 0, minOf(scratch.size, left))
            if (n < 0) throw EOFException()
            left -= n
        }
    }

    private fun readFully(input: InputStream, into: ByteArray) {
        var offset = 0
        while (offset < into.size) {
            // read may return fewer bytes than requested, so the offset advances until the array
            // is full; an early end of stream throws EOFException, which fetch turns into null.
            val n = input.read(into, offset, into.size - offset)
            if (n < 0) throw EOFException()
            offset += n
        }
    }
}
