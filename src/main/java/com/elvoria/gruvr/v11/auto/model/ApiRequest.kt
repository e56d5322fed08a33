/*
 * Turns API responses into MediaMetadataCompat entries for a media browser tree, with one
 * singleton object for each stream source. Each object provides a root name, a browsable root
 * entry, and fromData, which reads positional arguments and returns a builder that has not been
 * built yet. Media IDs are paths that start with "//" and the root name, so an ID shows which
 * source, stream or item it names. UAMP_FLAGS marks each entry as browsable or playable, and every
 * non-root entry is marked as not downloaded.
 */
package com.elvoria.gruvr.v11.auto.model

import android.content.Context
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import com.elvoria.gruvr.v11.R
import com.elvoria.gruvr.v11.auto.MusicService.Companion.UAMP_FLAGS
import java.util.Locale

internal sealed class ApiRequest {

    object OnDemandApi : ApiRequest() {

        override val type = StreamType.OnDemandStreams

        /**
         * This forms the root ID "//__ONDEMAND__" and is the first path segment of every stream ID
         * and item ID.
         */
        override val root = "__ONDEMAND__"

        /**
         * The root is browsable.
         */
        override fun getRootItem(context: Context) = MediaMetadataCompat.Builder().apply {
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "//$root")
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, context.getString(R.string.ondemand_title))
            putLong(UAMP_FLAGS, MediaItem.FLAG_BROWSABLE.toLong())
        }.build()

        // data: [0] station icon, [1] stream, optional [2] stream item
        override fun fromData(vararg data: Any?): MediaMetadataCompat.Builder {
            // There must be at least two arguments. A missing index, or a null or wrongly typed
            // value at positions 0 to 2, makes the access or cast throw.
            val stream = data[1] as OnDemandStream

            // Exactly two arguments describe a stream. With more, index 2 holds an item, and any
            // further arguments are ignored.
            return if (data.size == 2)
                fromDataStream(stream, data[0] as String)
            else
                fromDataStreamAndItem(stream, data[2] as OnDemandStreamItem, data[0] as String)
        }

        private fun fromDataStreamAndItem(onDemandStream: OnDemandStream, onDemandStreamItem: OnDemandStreamItem, stationIcon: String) =
                MediaMetadataCompat.Builder().apply {
                    // For example, stream id 7 and item guid abc give "//__ONDEMAND__/7/abc",
                    // which sits one level below the stream's ID "//__ONDEMAND__/7".
                    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "//$root/${onDemandStream.id}/${onDemandStreamItem.guid}")
                    // An item without authors has no artist.
                    putString(MediaMetadataCompat.METADATA_KEY_ARTIST, onDemandStreamItem.authors?.firstOrNull()?.name)
                    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, onDemandStream.icon)
                    // A single item is playable.
                    putLong(UAMP_FLAGS, MediaItem.FLAG_PLAYABLE.toLong())

                    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, onDemandStreamItem.title)
                    putString(MediaMetadataCompat.METADATA_KEY_TITLE, onDemandStreamItem.title)
                    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, onDemandStream.menu_name)

                    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, onDemandStreamItem.media_url)
                    putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_NOT_DOWNLOADED)
                    // Fall back to the station icon when the stream has none
                    if (onDemandStream.icon.isEmpty()) putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, stationIcon)
                }

        /**
         * Describes a whole stream. It is browsable when it has an item list, and playable
         * directly from android_url when it does not.
         */
        private fun fromDataStream(onDemandStream: OnDemandStream, stationIcon: String) = MediaMetadataCompat.Builder().apply {
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "//${root}/${onDemandStream.id}")
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, onDemandStream.np_name)
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, onDemandStream.icon)

            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, onDemandStream.menu_name)

            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, onDemandStream.android_url)
            // Streams with items are browsable, others playable
            putLong(UAMP_FLAGS, if (onDemandStream.items != null) {
                // Prefer the first item's first author and fall back to menu_subtitle, also when
                // the items or that item's authors are empty.
                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, if (onDemandStream.items.firstOrNull()?.authors?.firstOrNull()?.name.isNullOrEmpty())
                    onDemandStream.menu_subtitle
                else onDemandStream.items.first().authors?.first()?.name)

                // The else branch calls first() only after the check has found a non-empty name on
                // the first item's first author, so neither first() call can throw. An item list
                // that is empty but not null still makes the stream browsable.
                MediaItem.FLAG_BROWSABLE
            } else {
                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, onDemandStream.menu_subtitle)
                MediaItem.FLAG_PLAYABLE
            }.toLong())
            putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_NOT_DOWNLOADED)
            // The album art was already written from the stream icon above. This later write
            // replaces it only when the icon is an empty string, so it must stay after that first
            // write.
            if (onDemandStream.icon.isEmpty()) putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, stationIcon)
        }
    }

    object NowPlayingApi : ApiRequest() {

        override val type = StreamType.NowPlayingFeed

        override val root = "__NOWPLAYING__"

        override fun getRootItem(context: Context) = MediaMetadataCompat.Builder().apply {
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "//$root")
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, context.getString(R.string.now_playing_title))
            putLong(UAMP_FLAGS, MediaItem.FLAG_BROWSABLE.toLong())
        }.build()

        /**
         * Only data[1] is read. data[0] must still be passed, because a shorter call fails at the
         * index.
         */
        override fun fromData(vararg data: Any?) = MediaMetadataCompat.Builder().apply {
            val nowPlaying = data[1] as NowPlaying

            // Every now-playing entry gets this same fixed ID, whatever track the response
            // describes.
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "//${root}/__STATION__")
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, nowPlaying.title)
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, nowPlaying.artist)
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, nowPlaying.album_art)
            putLong(UAMP_FLAGS, MediaItem.FLAG_PLAYABLE.toLong())

            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, nowPlaying.title)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, nowPlaying.artist)

            val album = nowPlaying.album_name
            if (!album.isNullOrEmpty())
                // When an album name is present, this replaces the plain artist subtitle. For
                // example, artist Band with album live gives "Band - LIVE"; the uppercasing uses
                // the device locale.
                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "${nowPlaying.artist} - ${album.toUpperCase(Locale.getDefault())}")

            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, nowPlaying.stream_url)
            putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_NOT_DOWNLOADED)
        }
    }

    /**
     * Returns a builder that has not been built, so callers can add or override keys before
     * build(). Each subclass decides what each argument position means.
     */
    abstract fun fromData(vararg data: Any?): MediaMetadataCompat.Builder

    /**
     * Unlike fromData, this returns a finished item. In both objects here it is browsable and
     * takes its title from a string resource.
     */
    abstract fun getRootItem(context: Context): MediaMetadataCompat

    abstract val type: StreamType

    abstract val root: String
}
