/*
 * Lists the library tabs, each carrying its display label text.
 */
package com.welderel.radio.ui.screens

enum class LibraryTab(val label: String) { Saved("Saved"), Recent("Recent") }
