/*
 * Turns an item-based content-type function into an index-based one by reading items at each
 * index.
 */
package com.welderel.radio.ui.screens

// Maps a grid index to the content type of the item at that index.
class DiscoverScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
