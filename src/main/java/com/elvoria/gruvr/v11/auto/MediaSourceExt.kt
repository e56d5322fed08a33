/*
 * Turns a list of items into one playlist for the player, each entry read from the item's media
 * URI. Tagging every source with its item lets the player's currentTag hand back the item now
 * playing, which the tests use to see what was prepared.
 */
package com.elvoria.gruvr.v11.auto

import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/**
 * One progressive source per item, in list order, each tagged with its item.
 */
fun List<MediaMetadataCompat>.toMediaSource(dataSourceFactory: DataSource.Factory): ConcatenatingMediaSource {
    val concatenatingMediaSource = ConcatenatingMediaSource()
    forEach { item ->
        val mediaUri = Uri.parse(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        concatenatingMediaSource.addMediaSource(
            ProgressiveMediaSource.Factory(dataSourceFactory).setTag(item).createMediaSource(mediaUri)
        )
    }
    return concatenatingMediaSource
}
