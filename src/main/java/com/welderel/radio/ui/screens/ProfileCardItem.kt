/*
 * Turns a possibly null user into the profile card's separate fields as a lazy-list item, passing
 * both callbacks on unchanged.
 */
package com.welderel.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.welderel.radio.data.User

@Composable
internal fun LazyItemScope.ProfileCardItem(
    user: User?,
    onSignIn: () -> Unit,
    onEditProfile: () -> Unit
) {
    // With no user, every field passed here is null.
    ProfileCard(
        name = user?.username,
        email = user?.email,
        initial = user?.initial,
        role = user?.role,
        onSignIn = onSignIn,
        onEditProfile = onEditProfile
    )
}
