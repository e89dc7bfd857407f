/*
 * Classifies the device as television, car, tablet or phone from its UI mode, screen width and
 * system features. Context.deviceProfile reads the configuration and PackageManager and passes
 * plain values to deviceProfileFor, where all the rules live. rememberDeviceProfile caches that
 * result in composition and recomputes only when uiMode or screen size changes.
 */
package com.welderel.radio.ui

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/** Font scale used on a television. */
const val TELEVISION_FONT_SCALE = 1.25f

/**
 * Pure, Android-type-free classifier. UI mode and system features are checked first so a TV or
 * automotive device is classified as such regardless of its width; width alone only tells phone
 * from tablet.
 */
fun deviceProfileFor(
    widthDp: Int,
    heightDp: Int,
    uiModeType: Int,
    hasLeanback: Boolean,
    hasAutomotive: Boolean
): DeviceProfile {
    // The first match wins, so a device with leanback but car UI mode is TELEVISION, and a
    // 900dp-wide car screen is AUTOMOTIVE rather than TABLET.
    val kind = when {
        uiModeType == Configuration.UI_MODE_TYPE_TELEVISION || hasLeanback -> DeviceKind.TELEVISION
        uiModeType == Configuration.UI_MODE_TYPE_CAR || hasAutomotive -> DeviceKind.AUTOMOTIVE
        // A width of 599dp gives PHONE and 600dp gives TABLET; height plays no part in the choice.
        widthDp >= 600 -> DeviceKind.TABLET
        else -> DeviceKind.PHONE
    }
    return DeviceProfile(kind, widthDp, heightDp)
}

/** Snapshots the current configuration and system features into a [DeviceProfile]. */
fun Context.deviceProfile(): DeviceProfile {
    val config = resources.configuration
    // Masking keeps only the type bits and drops the night-mode bits, so the UI_MODE_TYPE
    // comparisons in deviceProfileFor can match.
    val uiModeType = config.uiMode and Configuration.UI_MODE_TYPE_MASK
    val pm = packageManager
    return deviceProfileFor(
        widthDp = config.screenWidthDp,
        heightDp = config.screenHeightDp,
        uiModeType = uiModeType,
        hasLeanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
        hasAutomotive = pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
    )
}

/** Compose-side convenience over [deviceProfile]; keyed on the handful of config fields it reads. */
@Composable
fun rememberDeviceProfile(): DeviceProfile {
    val config = LocalConfiguration.current
    val context = LocalContext.current
    // Rotating the screen changes screenWidthDp, which re-runs the classification.
    return remember(config.uiMode, config.screenWidthDp, config.screenHeightDp) {
        context.deviceProfile()
    }
}

/** Whether leaving should stop playback as well; true only on a television. */
fun stopsPlaybackOnExit(profile: DeviceProfile): Boolean = profile.isTelevision
