/*
 * Opens the system share chooser with plain text naming the station and a link whose fragment
 * carries its shareId. The station name is the subject.
 */
package com.welderel.radio.ui

import android.content.Context
import android.content.Intent

import com.welderel.radio.data.Station

fun shareStation(context: Context, station: Station) {
    val link = "https://listen.tunepoint.example/#play=${station.shareId}"
    val text = "Listening to \"${station.name}\" on Tunepoint — $link"
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, station.name)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(intent, "Share station"))
}
