/*
 * Wraps a player so that every metadata read carries the latest now-playing title. All other calls
 * go straight to the wrapped player.
 */
package com.welderel.radio

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import com.welderel.radio.data.NowPlaying

/**
 * Re-publishes the player's metadata with the *current* now-playing song title from
 * [NowPlaying] as artist and subtitle. Without a non-blank title the metadata is left unchanged.
 */
internal class LiveMetadataPlayer(player: Player) : ForwardingPlayer(player) {
    override fun getMediaMetadata(): MediaMetadata {
        val base = super.getMediaMetadata()
        // The title is read on every call rather than cached, so each read reflects the current
        // song. A null or blank title returns the base object untouched.
        val title = NowPlaying.title.value?.takeIf { it.isNotBlank() } ?: return base
        return base.buildUpon()
            .setArtist(title)
            .setSubtitle(title)
            .build()
    }
}
