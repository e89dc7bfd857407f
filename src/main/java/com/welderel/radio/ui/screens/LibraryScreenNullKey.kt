/*
 * A singleton function object that maps any argument, null included, to null.
 */
package com.welderel.radio.ui.screens

// Default per-item lambda that yields no value for any item
object LibraryScreenNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
