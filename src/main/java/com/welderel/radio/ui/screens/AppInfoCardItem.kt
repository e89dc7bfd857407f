/*
 * Builds the app-info card on the account screen. Which rows it shows depends on whether `user` is
 * null and whether `isAdmin` is true. Every row hands its tap to a callback from the caller, and
 * the card keeps no state of its own. Dividers always sit between two rows, so the card never
 * starts or ends with one. A guest sees four rows with three dividers. A signed-in non-admin sees
 * six rows with five dividers. An admin also gets the admin console row, for seven.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.ExitToApp
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welderel.radio.RadioConfig
import com.welderel.radio.data.User
import com.welderel.radio.ui.flatCard

/**
 * Card with account actions, app info links, the admin console and sign-out.
 */
@Composable
internal fun LazyItemScope.AppInfoCardItem(
    user: User?,
    onEditProfile: () -> Unit,
    onChangePassword: () -> Unit,
    onCheckUpdate: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenContact: () -> Unit,
    onRegister: () -> Unit,
    onOpenWeb: (String, String) -> Unit,
    onSignOut: () -> Unit,
) {
    // The card fills the list width and draws its flat 12dp rounded surface behind every row
    // below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .flatCard(shape = RoundedCornerShape(12.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // These rows appear only when signed in. Each one is followed by a divider, which is safe
        // because "Check for updates" always comes next.
        if (user != null) {
            SettingsRow(
                accent = false,
                icon = Icons.Rounded.Edit,
                label = "Profile details",
                onClick = onEditProfile
            )
            RowDivider()
            SettingsRow(
                accent = false,
                icon = Icons.Rounded.Lock,
                label = "Change password",
                onClick = onChangePassword
            )
            RowDivider()
        }
        // The update, about and contact rows are shown in every state. The contact row has no
        // trailing divider, because the optional rows below supply their own leading one.
        SettingsRow(
            accent = false,
            icon = Icons.Rounded.SystemUpdate,
            label = "Check for updates",
            onClick = onCheckUpdate
        )
        RowDivider()
        SettingsRow(
            accent = false,
            icon = Icons.Rounded.Info,
            label = "About WeldeRel Radio",
            onClick = onOpenAbout
        )
        RowDivider()
        SettingsRow(
            accent = false,
            icon = Icons.Rounded.Email,
            label = "Contact us",
            onClick = onOpenContact
        )
        // A guest gets a registration row instead of the profile rows. Its divider goes before it,
        // so a guest card ends on this row with no divider after it.
        if (user == null) {
            RowDivider()
            SettingsRow(
                accent = false,
                icon = Icons.Rounded.Person,
                label = "Create an account",
                onClick = onRegister
            )
        }
        // The safe call yields null for a guest, and null is not `true`, so a guest never sees
        // this row. A tap passes the title "Admin" and the page built by
        // `RadioConfig.webPage("admin")` to `onOpenWeb`.
        if (user?.isAdmin == true) {
            RowDivider()
            SettingsRow(
                accent = false,
                icon = Icons.Rounded.AdminPanelSettings,
                label = "Admin console",
                onClick = { onOpenWeb("Admin", RadioConfig.webPage("admin")) }
            )
        }
        // Sign out is the only accented row and always comes last when a user exists.
        if (user != null) {
            RowDivider()
            SettingsRow(
                accent = true,
                icon = Icons.Rounded.ExitToApp,
                label = "Sign out",
                onClick = onSignOut
            )
        }
    }
}
