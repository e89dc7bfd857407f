/*
 * Turns a list index into the key of the station at that index, and an index out of range throws.
 */
package com.welderel.radio.ui.screens

import com.welderel.radio.data.Station

private class PopularStationKeyAt(
  private val key: (Station) -> Any,
  private val items: List<Station>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
