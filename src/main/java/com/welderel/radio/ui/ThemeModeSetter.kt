/*
 * A function value that passes each chosen ThemeMode straight to the view model.
 */
package com.welderel.radio.ui

import com.welderel.radio.data.ThemeMode

internal class ThemeModeSetter(private val viewModel: RadioViewModel) : (ThemeMode) -> Unit {
    override fun invoke(themeMode: ThemeMode) {
        viewModel.setThemeMode(themeMode)
    }
}
