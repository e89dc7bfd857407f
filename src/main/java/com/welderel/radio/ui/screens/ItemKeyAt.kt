/*
 * Maps an index to its item's key. Out-of-range indexes throw.
 */
package com.welderel.radio.ui.screens

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
