package com.welderel.radio.data

// versi terbaru dari server.
data class RemoteVersion(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String,
) {
    // boleh pasang kalau ada versionCode dan apk guna https.
    val installable: Boolean
        get() = versionCode > 0 && apkUrl.startsWith("https://", ignoreCase = true)
}
