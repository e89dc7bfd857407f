/*
 * Forwards the mobile-data allow flag to the view model as a callback.
 */
package com.welderel.radio.ui

internal class MobileDataSetter(private val viewModel: RadioViewModel) : (Boolean) -> Unit {
    override fun invoke(allow: Boolean) {
        viewModel.setAllowMobileData(allow)
    }
}
