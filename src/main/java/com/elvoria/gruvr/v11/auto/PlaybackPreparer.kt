/*
 * Prepares playback for media-session requests on an ExoPlayer. A media-id request waits for
 * ApiSource to be ready, finds the item, loads it as a one-item source and connects two metadata
 * feeds to it. Live items, whose ids contain __NOWPLAYING__, get a ticker that polls the API again
 * and again. Every item gets an observer on IcyData stream tags. Both feeds end in
 * updateCurrentTrack, which rewrites the matching entry in musicSource.streams and pushes session
 * metadata only when the shown title or subtitle changed. Search requests replay the last prepared
 * source and report the action as unsupported.
 */
package com.elvoria.gruvr.v11.auto

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.elvoria.gruvr.v11.MainApplication
import com.elvoria.gruvr.v11.auto.model.IcyData
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker

/**
 * currentTrackUpdate is called from updateCurrentTrack only for media ids containing
 * __NOWPLAYING__, and only after setMetadata has run for that item.
 */
class PlaybackPreparer(
    private val application: MainApplication,
    private val musicSource: ApiSource,
    private val exoPlayer: ExoPlayer,
    private val dataSourceFactory: DefaultDataSourceFactory,
    private val icyMetaData: IcyData,
    private val mediaSession: MediaSessionCompat,
    private val currentTrackUpdate: (metadata: MediaMetadataCompat, mediaId: String) -> Unit
) : MediaSessionConnector.PlaybackPreparer {

    /**
     * Assigned in onPrepareFromMediaId once an item is found, and replayed by onPrepareFromSearch,
     * which checks isInitialized first.
     */
    private lateinit var mediaSource: ConcatenatingMediaSource
    /**
     * Ticker that drives the live-metadata poll loop; cancelling it ends that loop's for
     * iteration.
     */
    private var pollingChannel: ReceiveChannel<Unit>? = null

    /**
     * Returns false, so no custom command is treated as handled here.
     */
    override fun onCommand(
        player: Player,
        controlDispatcher: ControlDispatcher,
        command: String,
        extras: Bundle?,
        cb: ResultReceiver?
    ): Boolean = false

    /**
     * Both search actions are advertised, but onPrepareFromSearch only replays the current source.
     */
    override fun getSupportedPrepareActions(): Long =
        PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH

    override fun onPrepare(playWhenReady: Boolean) = Unit

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle) {

        // Sends an ANDROID_AUTO_PLAY event to the React Native side; when no React context exists
        // yet, the ?. chain skips the emit.
        val reactContext = application.reactNativeHost.reactInstanceManager.currentReactContext

        reactContext
                ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit("ANDROID_AUTO_PLAY", null)

        // Removes the observers and stops the poll loop left by an earlier request before the new
        // item is set up, so callbacks bound to the previous item do not keep rewriting track
        // metadata.
        icyMetaData.deleteObservers()
        pollingChannel?.cancel()

        // The lookup waits until ApiSource is ready, and everything below runs inside that
        // callback.
        musicSource.whenReady {

            val itemToPlay: MediaMetadataCompat? = musicSource.find { item ->
                item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId
            }

            if (itemToPlay == null) {
                Log.w("MediaSessionHelper", "Content not found: MediaID=$mediaId")
            } else {

                // Builds a source holding just this item; the field keeps it so a later search
                // request can prepare it again.
                mediaSource = listOf(itemToPlay).toMediaSource(dataSourceFactory)
                val mediaUri = Uri.parse(itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))

                // This is a plain substring test on the whole URI text, so an https address passes
                // as well.
                if (!mediaUri.toString().contains("http")) {
                    Log.w("MediaSessionHelper", "Invalid mediaUri: mediaUri=$mediaUri")
                    return@whenReady
                }

                Log.i("MediaSessionHelper", "Preparing mediaUri: mediaUri=$mediaUri")

                // Live Stream has the text __NOWPLAYING__
                if (itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).contains("__NOWPLAYING__")) {

                    // ticker(10 * 1000, 1000) sends its first tick after 1 s and then one every 10
                    // s; each tick fetches the now-playing item from the API again.
                    pollingChannel = ticker(10 * 1000, 1000)
                    GlobalScope.launch {
                        // The field is read once when the coroutine starts. When a later request
                        // cancels this channel, the for loop ends and the coroutine finishes.
                        for (event in pollingChannel ?: return@launch) {
                            Log.i("MediaSessionHelper", "Polling api for new metadata")
                            val updatedItem: MediaMetadataCompat? = musicSource.reloadNowPlaying()

                            if (updatedItem != null) {

                                val apiMetaDataDisplaySubtitle = updatedItem.getString(
                                    MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE
                                )

                                // An API item without a subtitle is swapped for buildDefaultStream
                                // output made from the prepared item: station name as title, empty
                                // subtitle and the station logo. It is still keyed by the API
                                // item's media id.
                                if (apiMetaDataDisplaySubtitle.isNullOrEmpty()) {
                                    Log.i("MediaSessionHelper", "Unable to fetch new metadata from api")
                                    val defaultStreamMetaData = buildDefaultStream(itemToPlay)
                                    updateCurrentTrack(
                                        defaultStreamMetaData,
                                        updatedItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                                    )
                                } else {
                                    val apiMetaDataDisplayTitle = updatedItem.getString(
                                        MediaMetadataCompat.METADATA_KEY_TITLE
                                    )
                                    Log.i("MediaSessionHelper", "Fetched metadata from api, updating track TITLE INFO::${apiMetaDataDisplayTitle}")
                                    updateCurrentTrack(
                                        updatedItem,
                                        updatedItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                                    )
                                }

                            }
                        }
                    }
                }

                // Runs on each IcyData change notification. The captured itemToPlay is the
                // metadata prepared here, not the latest update, so every comparison below is made
                // against the prepared values.
                icyMetaData.addObserver { observable, arg ->
                    val item = (observable as IcyData).data
                    item?.let {
                        var updatedItemToPlay = itemToPlay

                        // With no icy title, the item is swapped for a copy carrying the
                        // configured default stream URL, the logo and the station name as display
                        // title. For a __NOWPLAYING__ id this path reaches updateFromMetaData,
                        // which finds no title text and publishes nothing.
                        if(it.title.isNullOrEmpty()) {
                            val metaDataBuilder = MediaMetadataCompat.Builder(updatedItemToPlay)

                            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, updatedItemToPlay.getString(
                                MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, musicSource.config.configs.gruvr.native.default_stream_url.android)
                            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, musicSource.config.configs.images.logos.gruvr)
                            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, musicSource.config.configs.custom_text.names.station)

                            updatedItemToPlay = metaDataBuilder.build()
                        }

                        onPrepareFromMetaDataUpdate(it, updatedItemToPlay)
                        // Resets the changed flag once this notification has been handled.
                        observable.clearChanged()
                    }
                }

                // Loads the one-item source and starts it from window 0 at position 0.
                exoPlayer.prepare(mediaSource)
                exoPlayer.seekTo(0, 0)

            }
        }

    }

    /**
     * Replaces in musicSource.streams each entry whose media id equals mediaId with updatedItem,
     * remembering the old entry; when mediaId is null, updatedItem's own id is used. Session
     * metadata is pushed only when an entry was replaced and its display title or subtitle
     * differs. For example, an old title A and a new title B trigger setMetadata, while identical
     * text does nothing.
     */
    private fun updateCurrentTrack(updatedItem: MediaMetadataCompat, mediaId: String?) {
        var itemToKeep: MediaMetadataCompat? = null
        musicSource.streams = musicSource.map { item ->
            if (item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == (mediaId
                    ?: updatedItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
            ) {
                itemToKeep = item
                updatedItem
            } else item
        }.toMutableList()

        if(itemToKeep != null &&
            (itemToKeep?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) != updatedItem.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) ||
                itemToKeep?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE) != updatedItem.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
        ) {
            // The lookup runs after streams has been reassigned and matches on mediaId alone.
            val itemToPlay: MediaMetadataCompat? = musicSource.find { item ->
                item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId
            }
            if(itemToPlay != null) {
                mediaSession.setMetadata(itemToPlay)

                if(mediaId != null && mediaId.contains("__NOWPLAYING__")) {
                    currentTrackUpdate(itemToPlay, mediaId)
                }
            }
        }
    }

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle) {
        // Nothing is searchable: replay the last prepared source and report the action as unsupported.
        musicSource.whenReady {
            // Keeps the current position, speed and update time, so the reported state holds the
            // playback clock while carrying a NOT_SUPPORTED error.
            val pbState = mediaSession.controller.playbackState
            val playbackState = PlaybackStateCompat.Builder()
                .setErrorMessage(
                    PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED,
                    "This action is not supported"
                )
                .setState(
                    PlaybackStateCompat.STATE_PLAYING,
                    pbState.position,
                    pbState.playbackSpeed,
                    pbState.lastPositionUpdateTime
                )
                .build()

            // Only a source that an earlier onPrepareFromMediaId has set is replayed.
            if (::mediaSource.isInitialized) {
                exoPlayer.prepare(mediaSource)
                exoPlayer.seekTo(0, 0)
                // Playback starts again from the beginning of the first window.
                exoPlayer.playWhenReady = true
            }
            mediaSession.setPlaybackState(playbackState)
        }
    }

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle) = Unit

    /**
     * Routes an icy update by media id. __NOWPLAYING__ ids reach updateFromMetaData on every
     * branch, __ONDEMAND__ ids take the icy title directly, and any other id is ignored.
     */
    private fun onPrepareFromMetaDataUpdate(
        metadata: IcyInfo,
        itemToPlay: MediaMetadataCompat
    ) {
        if (itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                .contains("__NOWPLAYING__")
        ) {

            if (itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) ==
                musicSource.config.configs.custom_text.names.station
            ) {
                updateFromMetaData(metadata, itemToPlay)
            } else {
                if (metadata.title?.contains(itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)) == true) {
                    updateFromMetaData(metadata, itemToPlay)
                } else {
                    updateFromMetaData(metadata, itemToPlay)
                }
            }


        } else {
            if (itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                    .contains("__ONDEMAND__")
            ) {

                Log.d("MediaSessionHelper", "Title: ${metadata.title} URL: ${metadata.url}")

                val displayTitle = metadata.title

                val metaDataBuilder = MediaMetadataCompat.Builder(itemToPlay)

                // Keep the previous title as subtitle when the stream title changes
                if (itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) != displayTitle) {
                    metaDataBuilder.putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                        itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
                    )
                }

                // Example: a prepared title Morning Show with icy title Song X gives title Song X
                // and subtitle Morning Show. Because itemToPlay is the prepared item, the subtitle
                // stays the prepared title across later updates.
                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, displayTitle)

                updateCurrentTrack(metaDataBuilder.build(), itemToPlay.getString(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
            }
        }


    }

    /**
     * Update current track MetaData
     */
    private fun updateFromMetaData(
        metadata: IcyInfo,
        itemToPlay: MediaMetadataCompat
    ) {
        val title = metadata.title
        if (title != null) {

            var displaySubtitle: String = ""

            var displayTitle: String? = null
            // Splits on " - ". "Artist - Song" gives subtitle Artist and title Song, and "A - B -
            // C" keeps only A and B. Text without the separator becomes the title with an empty
            // subtitle.
            if (title.contains(" - ")) {
                displaySubtitle = title.split(" - ")[0]
                displayTitle = title.split(" - ")[1]
            } else {
                displayTitle = title
            }


            // Empty results publish nothing; for example, icy text " - " splits into two empty
            // strings.
            if (!displayTitle.isNullOrEmpty()) {

                Log.d("MediaSessionHelper", "Title: ${displayTitle} Subtitle: ${displaySubtitle}")

                updateCurrentTrack(buildDefaultStream(itemToPlay, displayTitle, displaySubtitle), itemToPlay.getString(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_ID))

            }

        }
    }

    /**
     * Build a valid [MediaMetadataCompat]
     */
    private fun buildDefaultStream(
        itemToPlay: MediaMetadataCompat,
        displayTitle: String? = null,
        displaySubtitle: String? = null
    ): MediaMetadataCompat {
        // Starts from an empty builder, so only the media id and URI come from itemToPlay. The
        // title falls back to the station name, the subtitle falls back to an empty string, and
        // the art is always the configured logo.
        val metaDataBuilder = MediaMetadataCompat.Builder()
        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, itemToPlay.getString(
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
        metaDataBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
            displayTitle ?: musicSource.config.configs.custom_text.names.station
        )
        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, displaySubtitle ?: "")
        metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
        metaDataBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
            musicSource.config.configs.images.logos.gruvr
        )
        // The URI is parsed and written back as text, so the default item keeps the prepared
        // item's stream address.
        val mediaUri = Uri.parse(itemToPlay.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUri.toString())
        return metaDataBuilder.build()
    }

}
