/*
 * Wraps one page of search results together with its paging counts.
 */
package com.welderel.radio.data

// satu halaman hasil carian stesen.
data class SearchResult(
    val stations: List<Station>,
    val total: Int,
    val page: Int,
    val pages: Int,
) {
    /**
     * Page 2 of 3 gives true, and page 3 of 3 gives false.
     */
    val hasMore: Boolean get() = page < pages
}
