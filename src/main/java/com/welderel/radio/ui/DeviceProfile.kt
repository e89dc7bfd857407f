/*
 * Carries a device's classified kind and its screen size in dp, with shortcut checks for the two
 * special kinds.
 */
package com.welderel.radio.ui

/**
 * What this device is and how big it is, decided from the platform's own UI-mode signals (see
 * [deviceProfileFor]).
 */
data class DeviceProfile(
    val kind: DeviceKind,
    val widthDp: Int,
    val heightDp: Int
) {
    val isTelevision: Boolean get() = kind == DeviceKind.TELEVISION
    val isAutomotive: Boolean get() = kind == DeviceKind.AUTOMOTIVE
}
