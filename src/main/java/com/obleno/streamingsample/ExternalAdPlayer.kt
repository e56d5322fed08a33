/*
 * Plays ad creatives through an ExoPlayer instance and reports playback to AdPlayer.Listener
 * objects. load or enqueue turn each URL into a media source inside one ConcatenatingMediaSource,
 * and a parallel playlist of Asset records sits at the same indexes. ExoPlayer callbacks for state
 * changes, position discontinuities, load events and metadata are turned into status changes and
 * listener notifications. playingIndex, playlist and mediaSources must stay aligned through every
 * enqueue, dequeue and track change, and seekInProgress hides the buffering callbacks caused by
 * prepare or seeks. cleanup must be called last, because it detaches every listener and releases
 * the player.
 */
package com.obleno.streamingsample

import android.content.Context
import android.net.Uri
import android.view.Surface
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.cache.CacheManager
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.core.video.AdVideoState
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.ApicFrame
import com.google.android.exoplayer2.metadata.id3.CommentFrame
import com.google.android.exoplayer2.metadata.id3.GeobFrame
import com.google.android.exoplayer2.metadata.id3.Id3Frame
import com.google.android.exoplayer2.metadata.id3.PrivFrame
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Ad Player implemented using an external ExoPlayer.
 * This class is used by Artemis to delegate playback and loading of creatives
 */
class ExternalAdPlayer(private val context: Context) : AdPlayer,
        Player.EventListener,
        AnalyticsListener,
        CacheManager.Listener,
        AudioListener,
        MetadataOutput,
        VideoListener {

    override val name = "ExternalExoPlayer"
    override val version = "1.23.456"
    /**
     * Capabilities reported to the caller; playerState can report FULLSCREEN and MUTED to match.
     */
    override val playerCapabilities = listOf(PlayerCapabilities.SKIP, PlayerCapabilities.MUTE, PlayerCapabilities.FULLSCREEN)
    /**
     * When true, progressive assets are read through CacheManager's data source, enqueue starts
     * caching, play cancels all downloads and a track change cancels the download of the track
     * just left.
     */
    override var cacheAssetsHint: Boolean = true
    override val isBufferingWhilePaused = true
    /**
     * Chooses the mode: when true only enqueue builds the playlist, and when false only load does,
     * replacing whatever was loaded before.
     */
    override var enqueueEnabledHint: Boolean = true

    /**
     * Load state of one asset, written by the analytics load callbacks and by loadCompleted.
     */
    private enum class AssetState {
        INITIALIZED,
        LOADING,
        COMPLETED,
        FAILED,
        CANCELED
    }

    /**
     * Ensures each asset sends onLoading at most once, and onLoadingFinished only after onLoading;
     * it moves NONE to LOADING to LOADING_FINISHED and never goes back for that asset.
     */
    private enum class LastLoadingCallbackSent {
        NONE,
        LOADING,
        LOADING_FINISHED
    }

    /**
     * One playlist entry, kept at the same index as its media source in mediaSources so that
     * ExoPlayer window indexes address both lists.
     */
    private data class Asset(
            var urlString: String,
            var assetState: AssetState = AssetState.INITIALIZED,
            var lastLoadingCallbackSent: LastLoadingCallbackSent = LastLoadingCallbackSent.NONE
    )

    /**
     * Duration in seconds: null until the first STATE_READY, refreshed on each track change and
     * cleared by reset.
     */
    override var duration: Double? = null

    private var status = AdPlayer.Status.INITIALIZED
    /**
     * Set before prepare or a seek so that the buffering and ready states it causes send no
     * onBuffering or onBufferingFinished; the next READY after BUFFERING clears it.
     */
    private var seekInProgress = false
    private var adVideoState: AdVideoState? = null

    /**
     * Listeners are held weakly, so a listener the caller stops referencing is dropped without
     * removeListener.
     */
    private var listenerList = ConcurrentLinkedQueue<WeakReference<AdPlayer.Listener>>()
    private val player: SimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(context)
    private val mediaSources = ConcatenatingMediaSource()
    private val playlist = CopyOnWriteArrayList<Asset>()
    /**
     * Index of the current window; -1 means nothing is prepared, and STATE_BUFFERING is ignored
     * while it is -1.
     */
    private var playingIndex = -1

    /**
     * Built fresh on each read: FULLSCREEN only after setVideoState(FULLSCREEN), MUTED only when
     * volume is exactly 0f, so a fullscreen muted player gives [FULLSCREEN, MUTED].
     */
    override val playerState: List<PlayerState>
        get() {
            val stateList = arrayListOf<PlayerState>()

            adVideoState?.let {
                if (adVideoState == AdVideoState.FULLSCREEN) {
                    stateList.add(PlayerState.FULLSCREEN)
                }
            }

            volume?.let {
                if (volume == 0f) {
                    stateList.add(PlayerState.MUTED)
                }
            }

            return stateList
        }

    init {
        // Registers this object for every listener interface it implements; cleanup removes them
        // in reverse order.
        player.addListener(this)
        player.addMetadataOutput(this)
        player.addAudioListener(this)
        player.addAnalyticsListener(this)
        player.addVideoListener(this)
    }

    /**
     * cleanup function has to be called when done with this player
     */
    fun cleanup() {
        player.removeVideoListener(this)
        player.removeAnalyticsListener(this)
        player.removeAudioListener(this)
        player.removeMetadataOutput(this)
        player.removeListener(this)
        // After release the player cannot be prepared again, so this instance is finished.
        player.release()
    }

    override fun toString(): String {
        return "$name (name = $name, version = $version)"
    }

    override fun load(creativeUrlString: String) {
        //If you don't support playlist -> you should cancel your current downloads/playing tracks.
        if (!enqueueEnabledHint) {
            // reset forces playWhenReady to false, so the caller's value is saved and restored
            // across it.
            val currentPlayWhenReady = player.playWhenReady
            reset()
            player.playWhenReady = currentPlayWhenReady
            playlist.add(Asset(creativeUrlString))
            mediaSources.addMediaSource(buildMediaSource(creativeUrlString))
            playingIndex = 0
            // The prepare below starts a buffering cycle that listeners should not see as
            // buffering.
            seekInProgress = true
            player.prepare(mediaSources)
        }
    }

    /**
     * Tags each source with its full URL, which dequeue and onPositionDiscontinuity read back to
     * address CacheManager; the content type is inferred from a copy of the URI with its query
     * removed.
     */
    private fun buildMediaSource(urlString: String): MediaSource {
        val assetUri = Uri.parse(urlString)
        val cleanUri = Uri.parse(urlString).buildUpon().clearQuery().build()

        // Raw resource URLs are read from app resources and never cached.
        if (urlString.startsWith("rawresource://", ignoreCase = true)) {

            val factory = DataSource.Factory {
                RawResourceDataSource(context)
            }

            return ProgressiveMediaSource.Factory(factory).setTag(urlString).createMediaSource(assetUri)

        } else {

            val factory = DefaultHttpDataSourceFactory("ArtemisKotlin")

            // DASH, SmoothStreaming and HLS get adaptive sources with no cache; every other type
            // is progressive.
            when (Util.inferContentType(cleanUri)) {
                Util.TYPE_DASH -> return DashMediaSource.Factory(factory).setTag(urlString).createMediaSource(assetUri)
                Util.TYPE_SS -> return SsMediaSource.Factory(factory).setTag(urlString).createMediaSource(assetUri)
                Util.TYPE_HLS -> return HlsMediaSource.Factory(factory).setTag(urlString).createMediaSource(assetUri)
                else -> return if (cacheAssetsHint) {
                    // Only progressive HTTP assets go through the cache data source, and only
                    // while cacheAssetsHint is true.
                    ProgressiveMediaSource.Factory(CacheManager.getCacheDataSourceFactory(factory)).setTag(urlString).createMediaSource(assetUri)
                } else {
                    ProgressiveMediaSource.Factory(factory).setTag(urlString).createMediaSource(assetUri)
                }
            }
        }
    }

    override fun play() {
        if (cacheAssetsHint) {
            // Pending cache downloads are cancelled before playback starts.
            CacheManager.cancelAllDownloads()
        }
        player.playWhenReady = true
    }

    override fun pause() {
        player.playWhenReady = false
    }

    override fun reset() {
        // stop(true) also drops the prepared media, and the state below is returned to match a new
        // instance with an empty playlist.
        player.stop(true)
        player.playWhenReady = false
        status = AdPlayer.Status.INITIALIZED
        duration = null
        mediaSources.clear()
        playlist.clear()
        playingIndex = -1
        seekInProgress = false
    }

    override fun seekToTrackEnd() {
        // A successful seek is reported later by onPositionDiscontinuity with
        // DISCONTINUITY_REASON_SEEK, which sends onSeekToTrackEnd and advances playingIndex.
        try {
            seekInProgress = true
            player.seekTo(playingIndex + 1, 0)
        } catch (exception: Exception) {
            seekInProgress = false
            if (status != AdPlayer.Status.FINISHED) {
                status = AdPlayer.Status.FINISHED
                listenerList
                        .mapNotNull { it.get() }
                        .forEach { it.onSeekToTrackEnd(playingIndex) }
            }
        }
    }

    override fun enqueue(creativeUrlString: String, index: Int) {
        // Caching starts whatever the value of enqueueEnabledHint, so an asset may be cached even
        // when enqueue adds nothing to the playlist.
        if (cacheAssetsHint && !creativeUrlString.startsWith("rawresource://", ignoreCase = true)) {
            CacheManager.addAssetToCache(creativeUrlString, this)
        }

        if (enqueueEnabledHint) {
            // index may equal playlist.size to append; any other value outside the range is
            // ignored without error.
            if (index in 0..playlist.size) {
                playlist.add(index, Asset(creativeUrlString))
                mediaSources.addMediaSource(index, buildMediaSource(creativeUrlString))
                // Keeps playingIndex on the same asset: playing 1 with an insert at 0 gives 2; on
                // the first insert it stays -1 because -1 >= 0 is false.
                if (playingIndex >= index){
                    playingIndex++
                }
                //Set the playingIndex and seekInProgress from the 1st enqueue
                if (mediaSources.size == 1) {
                    playingIndex = 0
                    seekInProgress = true
                    player.prepare(mediaSources)
                }
            }
        }
    }

    override fun dequeue(index: Int) {
        if (index in 0 until playlist.size) {
            if (cacheAssetsHint) {
                // The tag is the URL set in buildMediaSource.
                val urlString = mediaSources.getMediaSource(index).tag.toString()
                if (!urlString.startsWith("rawresource://", ignoreCase = true)) {
                    CacheManager.removeAssetFromCache(urlString)
                }
            }

            playlist.removeAt(index)
            mediaSources.removeMediaSource(index)

            // Removing at or before the current track shifts it down: playing 2 with index 0
            // removed gives 1, and removing 2 itself also gives 1.
            if (playingIndex >= index) {
                playingIndex--
            }
        }
    }

    override var volume: Float
        get() = player.volume
        set(value) {
            player.volume = value
        }

    /**
     * ExoPlayer reports milliseconds, so 1500 ms returns 1.5.
     */
    override fun getCurrentTime(): Double = player.currentPosition.toDouble() / 1000

    override fun status() = status

    override fun setVideoSurface(surface: Surface) {
        player.setVideoSurface(surface)
    }

    override fun clearVideoSurface(surface: Surface) {
        player.clearVideoSurface(surface)
    }

    override fun setVideoState(videoState: AdVideoState) {
        // Stored only for playerState to read.
        adVideoState = videoState
    }

    /**
     * addListener
     * The listenerList is a weak reference.
     * You shouldn't loose your reference to the listener.
     */
    override fun addListener(listener: AdPlayer.Listener) {
        // Dropping cleared references first keeps the queue from growing with dead entries.
        cleanupNullsInListenerList()

        // Listeners are matched by equals on the referent, so adding the same listener twice keeps
        // one entry.
        for (weakRef in listenerList) {
            if (weakRef.get() == listener) {
                return
            }
        }

        listenerList.add(WeakReference(listener))
    }

    override fun removeListener(listener: AdPlayer.Listener) {
        cleanupNullsInListenerList()

        // Only the first match is removed, which is enough because addListener never stores
        // duplicates.
        for (weakRef in listenerList) {
            if (weakRef.get() == listener) {
                listenerList.remove(weakRef)
                return
            }
        }
    }

    private fun cleanupNullsInListenerList() {
        // Removing while iterating is allowed, because ConcurrentLinkedQueue iterators are weakly
        // consistent and do not throw ConcurrentModificationException.
        for (weakRef in listenerList) {
            if (weakRef.get() == null) {
                listenerList.remove(weakRef)
            }
        }
    }

    /**
     * Turns ExoPlayer states into AdPlayer status and callbacks; for example, after the first
     * enqueue the prepare gives BUFFERING with no callback, then READY sets BUFFERING_FINISHED and
     * clears seekInProgress, and once play() runs the next READY sets PLAYING and sends onPlay.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> {
                status = AdPlayer.Status.INITIALIZED
            }
            Player.STATE_READY -> {
                // Only the first READY sets duration here; track changes refresh it in
                // onPositionDiscontinuity.
                if (duration == null) {
                    this.duration = player.duration.toDouble() / 1000
                }
                if (status == AdPlayer.Status.BUFFERING) {
                    status = AdPlayer.Status.BUFFERING_FINISHED
                    if (seekInProgress) {
                        seekInProgress = false
                    } else {
                        listenerList
                                .mapNotNull { it.get() }
                                .forEach { it.onBufferingFinished() }
                    }
                }
                // Resuming from PAUSED sends onResume; any other earlier status counts as a first
                // start, which closes the current asset's loading callbacks and sends onPlay.
                if (playWhenReady && status != AdPlayer.Status.PLAYING) {
                    val prevStatus = status
                    status = AdPlayer.Status.PLAYING
                    if (prevStatus == AdPlayer.Status.PAUSED) {
                        listenerList
                                .mapNotNull { it.get() }
                                .forEach { it.onResume() }
                    } else {
                        loadCompleted(playingIndex)
                        listenerList
                                .mapNotNull { it.get() }
                                .forEach { it.onPlay() }
                    }
                } else if (!playWhenReady) {
                    // Only PLAYING to PAUSED sends onPause; a paused READY in any other status
                    // sends nothing.
                    if (status == AdPlayer.Status.PLAYING) {
                        status = AdPlayer.Status.PAUSED
                        listenerList
                                .mapNotNull { it.get() }
                                .forEach { it.onPause() }
                    }
                }
            }
            Player.STATE_BUFFERING -> {
                if (playingIndex >= 0) {
                    status = AdPlayer.Status.BUFFERING
                    if (!seekInProgress) {
                        listenerList
                                .mapNotNull { it.get() }
                                .forEach { it.onBuffering() }
                    }
                }
            }
            Player.STATE_ENDED -> {
                // Turning playWhenReady off makes ExoPlayer call this method again with false and
                // ENDED, and that second call sends onEnded; the FINISHED guard keeps it to one
                // onEnded, also after seekToTrackEnd has already finished.
                if (playWhenReady) {
                    player.playWhenReady = false
                } else {
                    if (status != AdPlayer.Status.FINISHED) {
                        status = AdPlayer.Status.FINISHED
                        listenerList
                                .mapNotNull { it.get() }
                                .forEach { it.onEnded() }
                    }
                }
            }
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        // Any playback error marks the whole player FAILED and passes the message to every
        // listener.
        status = AdPlayer.Status.FAILED
        val errorMessage = "Something went wrong with external exoplayer: ${error.message}"
        listenerList
                .mapNotNull { it.get() }
                .forEach { it.onError(errorMessage) }
    }

    /**
     * Every period transition or seek counts as a move to the next track, so playingIndex rises by
     * one in both cases.
     */
    override fun onPositionDiscontinuity(reason: Int) {
        var trackChanged = false
        when (reason) {
            Player.DISCONTINUITY_REASON_PERIOD_TRANSITION -> {
                playingIndex++
                duration = player.duration.toDouble() / 1000
                listenerList
                        .mapNotNull { it.get() }
                        .forEach { it.onTrackChanged(playingIndex) }
                trackChanged = true
            }
            Player.DISCONTINUITY_REASON_SEEK -> {
                // Listeners get the index of the track being skipped, before the increment.
                listenerList
                        .mapNotNull { it.get() }
                        .forEach { it.onSeekToTrackEnd(playingIndex) }
                playingIndex++
                duration = player.duration.toDouble() / 1000
                trackChanged = true
            }
        }

        // Cancels caching of the track just left: when playingIndex goes from 0 to 1, the download
        // tagged with the URL of source 0 is cancelled.
        if (cacheAssetsHint && trackChanged) {
            // Cancel the download of the previous track
            val previousPlayingIndex = playingIndex - 1
            if (previousPlayingIndex in 0..(mediaSources.size - 1)) {
                CacheManager.cancelDownload(mediaSources.getMediaSource(playingIndex - 1).tag.toString())
            }
        }
    }

    /**
     * Flattens the entries into key and value items; only IcyInfo, TextInformationFrame, ApicFrame
     * and CommentFrame produce items, and the specific frame branches come before the general
     * Id3Frame branch so they match first.
     */
    override fun onMetadata(metadata: Metadata) {
        val metadataList: MutableList<AdPlayer.MetadataItem> = mutableListOf()
        for (i in 0 until metadata.length()) {
            when (val metadataEntry = metadata[i]) {

                is IcyInfo -> {
                    // Title and url are added separately, each only when present.
                    metadataEntry.title?.let {
                        metadataList.add(
                                AdPlayer.MetadataItem(
                                        key = "title",
                                        value = metadataEntry.title ?: ""
                                )
                        )
                    }
                    metadataEntry.url?.let {
                        metadataList.add(
                                AdPlayer.MetadataItem(
                                        key = "url",
                                        value = metadataEntry.url ?: ""
                                )
                        )
                    }
                }

                is TextInformationFrame -> {
                    // Empty values and descriptions are skipped, so a frame can add zero, one or
                    // two items.
                    if (!metadataEntry.value.isNullOrEmpty()) {
                        metadataList.add(
                                AdPlayer.MetadataItem(
                                        key = "value",
                                        value = metadataEntry.value
                                )
                        )
                    }
                    if (!metadataEntry.description.isNullOrEmpty()) {
                        metadataList.add(
                                AdPlayer.MetadataItem(
                                        key = "description",
                                        value = metadataEntry.description.toString()
                                )
                        )
                    }
                }

                is UrlLinkFrame,
                is PrivFrame,
                is GeobFrame -> {/* don't add */}

                is ApicFrame -> {
                    // An ApicFrame gives only its description and MIME type, never the picture
                    // data.
                    if (!metadataEntry.description.isNullOrEmpty()) {
                        metadataList.add(
                                AdPlayer.MetadataItem(
                                        key = "description",
                                        value = metadataEntry.description.toString()
                                )
                        )
                    }
                    if (!metadataEntry.mimeType.isNullOrEmpty()) {
                        metadataList.add(
                                AdPlayer.MetadataItem(
                                        key = "mimeType",
                                        value = metadataEntry.mimeType.toString()
                                )
                        )
                    }
                }

                is CommentFrame -> {
                    // A comment frame adds only its text, and only when it is non-empty.
                    if (!metadataEntry.text.isNullOrEmpty()) {
                        metadataList.add(
                                AdPlayer.MetadataItem(
                                        key = "text",
                                        value = metadataEntry.text.toString()
                                )
                        )
                    }
                }

                is Id3Frame,
                is EventMessage,
                -> {/* don't add */}
            }
        }

        // Listeners are called even when no entry produced an item, so they may receive an empty
        // list.
        listenerList
                .mapNotNull { it.get() }
                .forEach { it.onMetadata(metadataList) }
    }

    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: MediaSourceEventListener.LoadEventInfo, mediaLoadData: MediaSourceEventListener.MediaLoadData) {
        // The ExoPlayer window index addresses the playlist directly; events for windows outside
        // it are ignored.
        val windowIndex = eventTime.windowIndex
        if (windowIndex in 0 until playlist.size) {
            val asset = playlist[windowIndex]
            asset.assetState = AssetState.LOADING
            if (asset.lastLoadingCallbackSent == LastLoadingCallbackSent.NONE) {
                asset.lastLoadingCallbackSent = LastLoadingCallbackSent.LOADING
                // Listeners get the track index only in playlist mode; in load mode it is null.
                val indexOfCurrentTrack = if (enqueueEnabledHint) windowIndex else null
                listenerList
                        .mapNotNull { it.get() }
                        .forEach { it.onLoading(indexOfCurrentTrack) }
            }
        }
    }

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: MediaSourceEventListener.LoadEventInfo, mediaLoadData: MediaSourceEventListener.MediaLoadData) {
        // Playback start in onPlayerStateChanged also calls loadCompleted, so whichever comes
        // first sends onLoadingFinished and the second is a no-op.
        loadCompleted(eventTime.windowIndex)
    }

    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: MediaSourceEventListener.LoadEventInfo, mediaLoadData: MediaSourceEventListener.MediaLoadData, error: IOException, wasCanceled: Boolean) {
        val windowIndex = eventTime.windowIndex
        if (windowIndex in 0 until playlist.size) {
            // Records the failure only; no listener is called from here.
            playlist[windowIndex].assetState = AssetState.FAILED
        }
    }

    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime, loadEventInfo: MediaSourceEventListener.LoadEventInfo, mediaLoadData: MediaSourceEventListener.MediaLoadData) {
        val windowIndex = eventTime.windowIndex
        if (windowIndex in 0 until playlist.size) {
            playlist[windowIndex].assetState = AssetState.CANCELED
        }
    }

    /**
     * Sends onLoadingFinished only for an asset that already sent onLoading, and at most once for
     * it.
     */
    private fun loadCompleted(windowIndex: Int) {
        if (windowIndex in 0 until playlist.size) {
            val asset = playlist[windowIndex]
            asset.assetState = AssetState.COMPLETED
            if (asset.lastLoadingCallbackSent == LastLoadingCallbackSent.LOADING) {
                asset.lastLoadingCallbackSent = LastLoadingCallbackSent.LOADING_FINISHED
                val indexOfCurrentTrack = if (enqueueEnabledHint) windowIndex else null
                listenerList
                        .mapNotNull { it.get() }
                        .forEach { it.onLoadingFinished(indexOfCurrentTrack) }
            }
        }
    }

    /**
     * Download start and completion change nothing here; only failures are acted on.
     */
    override fun onDownloadStarted(assetUri: String) {
    }

    override fun onDownloadCompleted(assetUri: String) {
    }

    override fun onDownloadFailed(assetUri: String, error: Error) {
        // A failed cache download marks the whole player FAILED, and the message falls back to one
        // that names the asset URI.
        status = AdPlayer.Status.FAILED
        listenerList
                .mapNotNull { it.get() }
                .forEach { it.onError(error.localizedMessage ?: "Download Failed for $assetUri") }
    }

    override fun onVolumeChanged(volume: Float) {
        listenerList
                .mapNotNull { it.get() }
                .forEach { it.onVolumeChanged(volume) }
    }

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        // Only width and height are forwarded; rotation and pixel ratio are dropped.
        listenerList
            .mapNotNull { it.get() }
                .forEach { it.onVideoSizeChanged(adPlayer = this, width = width, height = height) }
    }
}
