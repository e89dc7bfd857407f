/*
 * One shared function object that ignores its argument and always answers null.
 */
package com.welderel.radio.ui.screens

// Content type for lazy list items: every item shares the null type.
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
