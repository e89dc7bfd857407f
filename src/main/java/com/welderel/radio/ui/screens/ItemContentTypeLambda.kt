/*
 * Looks up the item at an index and returns its content type, possibly null.
 */
package com.welderel.radio.ui.screens

class ItemContentTypeLambda<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
