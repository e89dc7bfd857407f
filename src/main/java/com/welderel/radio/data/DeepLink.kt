/*
 * Parses a station id from a link's fragment or query, and tests whether a link's host equals the
 * site's host, using only string operations on the raw URL. Both functions treat null or blank
 * input as no match and share no state.
 */
package com.welderel.radio.data

/**
 * Reading a station deep link, and deciding whether one belongs to this site.
 *
 * Kept free of `android.net.Uri` so the rules can be covered by plain JUnit.
 */
object DeepLink {

    private val ID = Regex("[A-Za-z0-9-]{1,64}")

    /**
     * Pulls the station id out of a `…#play=<id>` link.
     *
     * The id is accepted from either the fragment or the query (`…?play=<id>`); the fragment wins
     * when both carry one. Returns `null` for anything that does not carry a well-formed id.
     */
    fun stationId(url: String?): String? {
        if (url.isNullOrBlank()) return null

        // Only a fragment that begins with play= counts, and anything after the next & is dropped,
        // so #play=jazz-fm&t=5 yields jazz-fm.
        val fromFragment = url.substringAfter('#', "").takeIf { it.startsWith("play=") }
            ?.removePrefix("play=")?.substringBefore('&')

        val fromQuery = url.substringAfter('?', "")
            .substringBefore('#')
            .split('&')
            .firstOrNull { it.startsWith("play=") }
            ?.removePrefix("play=")

        // The fragment value is listed first, so for ?play=a#play=b the result is b; trimming
        // happens before the 1 to 64 character id check.
        return listOfNotNull(fromFragment, fromQuery)
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            ?.takeIf { it.matches(ID) }
    }

    /**
     * Does this URL point at the site itself? Only the host is checked, case-insensitively.
     */
    fun belongsToSite(url: String?): Boolean {
        if (url.isNullOrBlank()) return false

        // The authority, without the scheme, the user info before its last '@' and the port. It ends
        // at the first '/', '\', '?' or '#'. A URL without a scheme has no host here and so never
        // matches.
        val host = url.substringAfter("://", "")
            .split('/', '\\', '?', '#').first()
            .substringAfterLast('@')
            .substringBefore(':')

        return host.equals(siteHost(), ignoreCase = true)
    }

    private fun siteHost(): String =
        "https://site.example".substringAfter("://").substringBefore('/')
}
