/*
 * Gives null as the content type for every item, so all items share one type.
 */
package com.welderel.radio.ui.screens

private object PopularNoContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
