/*
 * The account sheets, hosted once above every tab: sign in (with "Continue with Google"),
 * register, forgot password, edit profile and change password. The first three open from the
 * view model's prompt flags, the last two from the caller's MutableState flags. The sheets keep
 * only what is being typed; busy, error and result texts come from UiState.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.welderel.radio.ui.AppSheet
import com.welderel.radio.ui.RadioViewModel
import com.welderel.radio.ui.SheetTop
import com.welderel.radio.ui.UiState

/**
 * Hosts every account sheet. The caller owns showProfile and showPassword, and this function only
 * sets them back to false, either from a sheet's dismiss or from the callbacks it hands to the
 * view model.
 */
@Composable
fun AccountSheets(
    state: UiState,
    viewModel: RadioViewModel,
    showProfile: MutableState<Boolean>,
    showPassword: MutableState<Boolean>,
) {
    // The three prompt flags are checked independently, so if several were true each sheet would
    // compose, in this order. The sign-in sheet's links clear its own flag before raising another,
    // so switching from it leaves a single prompt set.
    if (state.authPrompt) SignInSheet(state, viewModel)
    if (state.registerPrompt) RegisterSheet(state, viewModel)
    if (state.forgotPrompt) ForgotPasswordSheet(state, viewModel)
    val user = state.user
    // With no user the profile sheet is hidden, but showProfile is not cleared here, so the sheet
    // comes back if a user is present again while the flag is still true.
    if (showProfile.value && user != null) {
        FormSheet("Account", "Profile details", { showProfile.value = false }) {
            // These values are seeded from the user only when the sheet enters composition. Later
            // changes to state.user do not overwrite what is typed. The values are dropped when
            // the sheet leaves, so reopening starts from the current profile.
            var username by rememberSaveable { mutableStateOf(user.username) }
            var email by rememberSaveable { mutableStateOf(user.email) }
            Field("Username", username) { username = it }
            Field("Email", email, KeyboardType.Email) { email = it }
            Problem(state.profileError)
            // Sends the fields as typed. The trailing lambda is the only path here that closes the
            // sheet after a save, and when it runs is up to updateProfile. The button is disabled
            // while profileBusy, so a second submit is blocked.
            Button(onClick = { viewModel.updateProfile(username, email) { showProfile.value = false } },
                enabled = !state.profileBusy, modifier = Modifier.fillMaxWidth()) {
                Text(if (state.profileBusy) "Saving…" else "Save")
            }
        }
    }
    if (showPassword.value && user != null) {
        FormSheet("Account", "Change password", { showPassword.value = false }) {
            // All three fields start empty on each opening, and rememberSaveable keeps them across
            // rotation.
            var current by rememberSaveable { mutableStateOf("") }
            var next by rememberSaveable { mutableStateOf("") }
            var confirm by rememberSaveable { mutableStateOf("") }
            Field("Current password", current, KeyboardType.Password) { current = it }
            Field("New password", next, KeyboardType.Password) { next = it }
            Field("Confirm new password", confirm, KeyboardType.Password) { confirm = it }
            Problem(state.passwordError)
            // Nothing here checks that next matches confirm. All three go to changePassword, and
            // the sheet only displays passwordError and passwordBusy from UiState.
            Button(onClick = { viewModel.changePassword(current, next, confirm) { showPassword.value = false } },
                enabled = !state.passwordBusy, modifier = Modifier.fillMaxWidth()) {
                Text(if (state.passwordBusy) "Saving…" else "Change password")
            }
        }
    }
}

@Composable
private fun SignInSheet(state: UiState, viewModel: RadioViewModel) {
    // Read during composition because signInWithGoogle needs a Context, and the onClick lambda
    // cannot read a CompositionLocal itself.
    val context = LocalContext.current
    // The close control and a dismiss gesture both call dismissSignIn. The sheet leaves
    // composition only when authPrompt turns false.
    FormSheet("Welcome back", "Sign in", viewModel::dismissSignIn) {
        var identifier by rememberSaveable { mutableStateOf("") }
        var password by rememberSaveable { mutableStateOf("") }
        Field("Username or email", identifier) { identifier = it }
        Field("Password", password, KeyboardType.Password) { password = it }
        // One line serves both sign-in routes. authError wins, and googleError shows only while
        // authError is null.
        Problem(state.authError ?: state.googleError)
        // Each button has its own busy flag. Password sign-in stays enabled while a Google attempt
        // is busy, and the other way round.
        Button(onClick = { viewModel.login(identifier, password) }, enabled = !state.authBusy,
            modifier = Modifier.fillMaxWidth()) {
            Text(if (state.authBusy) "Signing in…" else "Sign in")
        }
        OutlinedButton(onClick = { viewModel.signInWithGoogle(context) }, enabled = !state.googleBusy,
            modifier = Modifier.fillMaxWidth()) {
            Text(if (state.googleBusy) "Connecting…" else "Continue with Google")
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The dismiss runs first, then the request, so this sheet closes as the forgot sheet
            // opens. The identifier typed here is not carried over.
            TextButton(onClick = { viewModel.dismissSignIn(); viewModel.requestForgotPassword() }) {
                Text("Forgot password?")
            }
            TextButton(onClick = { viewModel.dismissSignIn(); viewModel.requestRegister() }) {
                Text("Create an account")
            }
        }
    }
}

@Composable
private fun RegisterSheet(state: UiState, viewModel: RadioViewModel) {
    // Reads the same authError and authBusy fields as the sign-in sheet.
    FormSheet("New here", "Create an account", viewModel::dismissRegister) {
        var username by rememberSaveable { mutableStateOf("") }
        var email by rememberSaveable { mutableStateOf("") }
        var password by rememberSaveable { mutableStateOf("") }
        var confirm by rememberSaveable { mutableStateOf("") }
        Field("Username", username) { username = it }
        Field("Email", email, KeyboardType.Email) { email = it }
        Field("Password", password, KeyboardType.Password) { password = it }
        Field("Confirm password", confirm, KeyboardType.Password) { confirm = it }
        Problem(state.authError)
        // The password and its confirmation are passed unchecked, and comparing them is left to
        // register.
        Button(onClick = { viewModel.register(username, email, password, confirm) }, enabled = !state.authBusy,
            modifier = Modifier.fillMaxWidth()) {
            Text(if (state.authBusy) "Creating…" else "Register")
        }
        TextButton(onClick = { viewModel.dismissRegister(); viewModel.requestSignIn() }) {
            Text("I already have an account")
        }
    }
}

@Composable
private fun ForgotPasswordSheet(state: UiState, viewModel: RadioViewModel) {
    FormSheet("Account", "Forgot password", viewModel::dismissForgotPassword) {
        var email by rememberSaveable { mutableStateOf("") }
        Text("Enter your account's email and we'll send a link to reset your password.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Field("Email", email, KeyboardType.Email) { email = it }
        Problem(state.forgotError)
        // The success text is shown alongside any error, not instead of it. The button below stays
        // enabled after it appears, so the link can be requested again.
        state.forgotMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        Button(onClick = { viewModel.sendPasswordReset(email) }, enabled = !state.forgotBusy,
            modifier = Modifier.fillMaxWidth()) {
            Text(if (state.forgotBusy) "Sending…" else "Send reset link")
        }
    }
}

/**
 * Every sheet is composed with visibility fixed at true. Showing and hiding come from the callers'
 * if checks, which add or remove the whole sheet.
 */
@Composable
private fun FormSheet(title: String, subtitle: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    AppSheet(true, onDismiss = onDismiss) {
        // The column scrolls, so a tall form, or one squeezed by the keyboard, stays reachable.
        // spacedBy puts a 10dp gap between the header and each field.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 22.dp, end = 22.dp, top = 14.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SheetTop(title, subtitle, onDismiss)
            content()
        }
    }
}

/**
 * Also used by the contact form. KeyboardType.Password masks the text, while every other type,
 * Email included, shows it plain. Every field is single-line.
 */
@Composable
internal fun Field(label: String, value: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation()
            else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * A null message emits nothing, so the spacedBy column around it leaves no empty gap.
 */
@Composable
internal fun Problem(message: String?) {
    if (message != null) {
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    }
}
