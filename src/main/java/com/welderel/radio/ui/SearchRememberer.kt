/*
 * Hands each search query string to the view model's rememberSearch.
 */
package com.welderel.radio.ui

private class SearchRememberer(private val viewModel: RadioViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.rememberSearch(query)
    }
}
