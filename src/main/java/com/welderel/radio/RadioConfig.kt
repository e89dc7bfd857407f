/*
 * Holds the fixed site addresses and the user agent. webPage joins ORIGIN, API_PATH and the page
 * name, so webPage("about") gives ORIGIN followed by "/index.php?page=about".
 */
package com.welderel.radio

/** Website endpoints. */
object RadioConfig {
    const val HOME = "https://stream-site.example/"
    const val ORIGIN = "https://stream-site.example"
    const val API_PATH = "/index.php"
    /** Mobile-config manifest. */
    const val VERSION_URL = "https://stream-site.example/version.json"
    /** User agent the app identifies itself with. */
    const val USER_AGENT = "StationApp/2.0 (Android)"

    /** URL of a site page, served via `index.php?page=…`. */
    fun webPage(page: String) = "$ORIGIN$API_PATH?page=$page"
}
