package com.welderel.radio.ui

import com.welderel.radio.data.Station

/** A station waiting to be played, together with the queue it belongs to. */
data class PendingPlay(val station: Station, val queue: List<Station>)
