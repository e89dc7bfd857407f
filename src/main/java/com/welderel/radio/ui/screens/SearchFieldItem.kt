/*
 * Renders a single-line, pill-shaped search field as one lazy-list item. Its text lives in the
 * caller-owned textState, so the text survives recomposition and the caller can read it. Typing
 * only updates that state. A query runs only when the keyboard's search action fires or the clear
 * button resets the text.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction

@Composable
internal fun LazyItemScope.SearchFieldItem(
    focusManager: FocusManager,
    onQuery: (String) -> Unit,
    textState: MutableState<String>,
    onRememberQuery: (String) -> Unit
) {
    // Reading textState here ties the field to the caller's state, so any outside write to it also
    // shows up in the field.
    val query = textState.value
    // The Search IME action gives the keyboard a search key, and that key fires the onSearch
    // handler below.
    val keyboardOptions = KeyboardOptions(
        imeAction = ImeAction.Search
    )
    // Submitting from the keyboard runs the query and stores it as a recent search.
    val keyboardActions = KeyboardActions(
        onSearch = {
            focusManager.clearFocus()
            onQuery(textState.value)
            onRememberQuery(textState.value)
        }
    )
    // Both focus states share the surfaceVariant fill, so focus shows only through the border
    // changing from outline to primary.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
        focusedBorderColor = MaterialTheme.colorScheme.primary,
        unfocusedBorderColor = MaterialTheme.colorScheme.outline
    )
    // Only the keyboard action and the clear button call onQuery, so edits made in onValueChange
    // never start a search by themselves.
    OutlinedTextField(
        value = query,
        onValueChange = { textState.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Search stations") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            if (textState.value.isNotEmpty()) {
                // Clearing resets the text and runs an empty query without calling
                // onRememberQuery, so an empty string is never stored as a recent search.
                IconButton(onClick = {
                    textState.value = ""
                    onQuery("")
                }) {
                    Icon(Icons.Default.Clear, contentDescription = null)
                }
            }
        },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = CircleShape,
        colors = colors
    )
}
