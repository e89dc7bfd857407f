/*
 * Maps an index to its item's key; an out-of-range index throws.
 */
package com.welderel.radio.ui.screens

class ItemKeyLambda<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
