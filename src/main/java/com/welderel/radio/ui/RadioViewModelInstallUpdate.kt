/*
 * Downloads the given update version and hands the downloaded file to the installer, keeping the
 * update state's downloading flag in step.
 */
package com.welderel.radio.ui

import com.welderel.radio.data.RemoteVersion
import com.welderel.radio.data.UpdateInstaller
import kotlinx.coroutines.flow.update

internal suspend fun RadioViewModel.installUpdate(installer: UpdateInstaller, version: RemoteVersion) {
    try {
        val file = installer.download(version)
        // Cleared once the download returns and before install starts. An exception from either
        // step also clears it and sets the update error.
        _state.update { it.copy(update = it.update.copy(downloading = false)) }
        installer.install(file)
    } catch (e: Exception) {
        _state.update { it.copy(update = it.update.copy(downloading = false, error = e.message ?: "Update failed. Try again.")) }
    }
}
