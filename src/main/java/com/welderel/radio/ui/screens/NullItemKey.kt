/*
 * A key selector that ignores its item and always returns null.
 */
package com.welderel.radio.ui.screens

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
