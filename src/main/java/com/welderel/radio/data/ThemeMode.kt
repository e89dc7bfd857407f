/*
 * Choice of app theme: follow the system setting, or force light or dark.
 */
package com.welderel.radio.data

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
