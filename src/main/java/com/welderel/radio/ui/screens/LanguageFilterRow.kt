/*
 * Draws a horizontal strip of filter chips, one for each language option. The chip whose name
 * equals the browser state's current language is shown as selected. Tapping a chip only reports
 * that name through the callback, so the highlight moves only after the caller updates the browser
 * state.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.welderel.radio.data.Language
import com.welderel.radio.ui.BrowserState

internal class LanguageFilterRow(
    private val languageOptions: List<Language>,
    private val browser: BrowserState,
    private val onLanguage: (String) -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                items(languageOptions, key = { it.name }) { language ->
                    FilterChip(
                        selected = browser.language == language.name,
                        onClick = { onLanguage(language.name) },
                        label = { Text(language.name) },
                    )
                }
            },
        )
    }
}
