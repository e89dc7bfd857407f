/*
 * Wraps a view model so that calling this no-argument function runs its logout.
 */
package com.welderel.radio.ui

internal class LogoutRef(private val viewModel: RadioViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
