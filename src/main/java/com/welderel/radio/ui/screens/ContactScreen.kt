/*
 * The contact form: name and email (prefilled from the signed-in user), subject and message. The
 * caller sends it and owns the result: busy, error and the site's reply come in through
 * ContactState, and a message that fails the form's validation is shown by the caller's toast.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welderel.radio.ui.ContactState
import com.welderel.radio.ui.focusRing

/**
 * Holds only the four typed values. Sending, checking and the reply all belong to the caller,
 * through onSubmit and contact.
 */
@Composable
fun ContactScreen(
    contact: ContactState,
    initialUsername: String,
    initialEmail: String,
    onSubmit: (String, String, String, String) -> Unit,
    onBack: () -> Unit,
) {
    // initialUsername and initialEmail are used only on first composition. If they change later,
    // they do not replace saved or typed text, and rotation keeps the edits.
    var name by rememberSaveable { mutableStateOf(initialUsername) }
    var email by rememberSaveable { mutableStateOf(initialEmail) }
    var subject by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    // The header row stays fixed while the form below it scrolls.
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // focusRing draws the keyboard-focus indicator in the button's circular shape.
            IconButton(onClick = onBack, modifier = Modifier.focusRing(CircleShape)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text("Contact us", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Questions, station requests or problems: write to us and we'll answer by email.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Field is the single-line helper from the account sheets.
            Field("Name", name) { name = it }
            Field("Email", email, KeyboardType.Email) { email = it }
            Field("Subject", subject) { subject = it }
            // The message uses its own text field rather than Field, so it is multi-line. It is at
            // least 140dp tall and grows with the text.
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                label = { Text("Message") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
            )
            // The error and the sent reply are independent, so both can show at once.
            Problem(contact.error)
            contact.sentMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
            // All four values go out as typed, untrimmed, and the fields are not cleared
            // afterwards. The only guard is contact.busy, which disables the button.
            Button(onClick = { onSubmit(name, email, subject, message) }, enabled = !contact.busy,
                modifier = Modifier.fillMaxWidth()) {
                Text(if (contact.busy) "Sending…" else "Send message")
            }
        }
    }
}
