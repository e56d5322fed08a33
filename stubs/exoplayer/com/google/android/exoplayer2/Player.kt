// Stand-in for ExoPlayer's player API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2

import android.content.Context
import android.view.Surface
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.video.VideoListener
import java.util.concurrent.CopyOnWriteArrayList

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
}

class ExoPlaybackException(message: String) : Exception(message)

class IllegalSeekPositionException(val windowIndex: Int, val positionMs: Long) :
    IllegalStateException("Cannot seek to window $windowIndex at $positionMs ms")

interface Player {
    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onPlayerError(error: ExoPlaybackException) {}
        fun onPositionDiscontinuity(reason: Int) {}
    }

    var playWhenReady: Boolean
    val playbackState: Int
    val currentWindowIndex: Int
    val currentTag: Any?
    val currentPosition: Long
    val duration: Long

    fun addListener(listener: EventListener)
    fun removeListener(listener: EventListener)
    fun seekTo(windowIndex: Int, positionMs: Long)
    fun stop(reset: Boolean)
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val DISCONTINUITY_REASON_PERIOD_TRANSITION = 0
        const val DISCONTINUITY_REASON_SEEK = 1
    }
}

interface ExoPlayer : Player {
    fun prepare(mediaSource: MediaSource)
}

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context): SimpleExoPlayer = SimpleExoPlayer(context)
}

/** Walks through the player states synchronously; loads are reported as done at once. */
class SimpleExoPlayer(val context: Context) : ExoPlayer {
    private val listeners = CopyOnWriteArrayList<Player.EventListener>()
    private val metadataOutputs = CopyOnWriteArrayList<MetadataOutput>()
    private val audioListeners = CopyOnWriteArrayList<AudioListener>()
    private val analyticsListeners = CopyOnWriteArrayList<AnalyticsListener>()
    private val videoListeners = CopyOnWriteArrayList<VideoListener>()
    private var source: MediaSource? = null

    override var playbackState = Player.STATE_IDLE
        private set
    override var currentWindowIndex = 0
        private set
    /**
     * The position here moves only on prepare, seek and stop; ExoPlayer's position advances while
     * it plays.
     */
    override var currentPosition = 0L
        private set
    /**
     * Always TIME_UNSET here; ExoPlayer returns the window's duration in milliseconds once it is
     * known.
     */
    override val duration: Long get() = C.TIME_UNSET
    var videoSurface: Surface? = null
        private set

    override var playWhenReady = false
        set(value) {
            if (field == value) return
            field = value
            listeners.forEach { it.onPlayerStateChanged(value, playbackState) }
        }

    /**
     * The volume is not clamped here; SimpleExoPlayer limits it to the range 0 to 1.
     */
    var volume = 1f
        set(value) {
            if (field == value) return
            field = value
            audioListeners.forEach { it.onVolumeChanged(value) }
        }

    override val currentTag: Any?
        get() = when (val s = source) {
            is ConcatenatingMediaSource ->
                if (currentWindowIndex < s.size) s.getMediaSource(currentWindowIndex).tag else null
            else -> s?.tag
        }

    private val windowCount: Int
        get() = when (val s = source) {
            null -> 0
            is ConcatenatingMediaSource -> s.size
            else -> 1
        }

    override fun prepare(mediaSource: MediaSource) {
        source = mediaSource
        currentWindowIndex = 0
        currentPosition = 0L
        bufferCurrentWindow()
    }

    override fun seekTo(windowIndex: Int, positionMs: Long) {
        // With no source the window count is 0, so every seek throws here; ExoPlayer with an empty
        // timeline keeps the seek pending instead.
        if (windowIndex < 0 || windowIndex >= windowCount) {
            throw IllegalSeekPositionException(windowIndex, positionMs)
        }
        currentWindowIndex = windowIndex
        currentPosition = positionMs
        listeners.forEach { it.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK) }
        bufferCurrentWindow()
    }

    override fun stop(reset: Boolean) {
        if (reset) {
            source = null
            currentWindowIndex = 0
            currentPosition = 0L
        }
        setState(Player.STATE_IDLE)
    }

    override fun release() {
        listeners.clear()
        metadataOutputs.clear()
        audioListeners.clear()
        analyticsListeners.clear()
        videoListeners.clear()
        // With the listeners gone, the stop reaches no one.
        stop(true)
    }

    private fun bufferCurrentWindow() {
        setState(Player.STATE_BUFFERING)
        if (currentWindowIndex >= windowCount) {
            setState(Player.STATE_ENDED)
            return
        }
        val eventTime = AnalyticsListener.EventTime(currentWindowIndex)
        analyticsListeners.forEach {
            it.onLoadStarted(eventTime, MediaSourceEventListener.LoadEventInfo(), MediaSourceEventListener.MediaLoadData())
        }
        analyticsListeners.forEach {
            it.onLoadCompleted(eventTime, MediaSourceEventListener.LoadEventInfo(), MediaSourceEventListener.MediaLoadData())
        }
        setState(Player.STATE_READY)
    }

    /**
     * Listeners hear the state here even when it is unchanged, for example stop() while already
     * idle; ExoPlayer calls onPlayerStateChanged only when the state or playWhenReady changes.
     */
    private fun setState(state: Int) {
        playbackState = state
        listeners.forEach { it.onPlayerStateChanged(playWhenReady, state) }
    }

    /** Stands for a renderer that found [metadata] in the stream. */
    internal fun renderMetadata(metadata: Metadata) {
        metadataOutputs.forEach { it.onMetadata(metadata) }
    }

    fun setVideoSurface(surface: Surface?) {
        videoSurface = surface
    }

    fun clearVideoSurface(surface: Surface?) {
        if (surface === videoSurface) videoSurface = null
    }

    override fun addListener(listener: Player.EventListener) { listeners.addIfAbsent(listener) }
    override fun removeListener(listener: Player.EventListener) { listeners.remove(listener) }
    fun addMetadataOutput(output: MetadataOutput) { metadataOutputs.addIfAbsent(output) }
    fun removeMetadataOutput(output: MetadataOutput) { metadataOutputs.remove(output) }
    fun addAudioListener(listener: AudioListener) { audioListeners.addIfAbsent(listener) }
    fun removeAudioListener(listener: AudioListener) { audioListeners.remove(listener) }
    fun addAnalyticsListener(listener: AnalyticsListener) { analyticsListeners.addIfAbsent(listener) }
    fun removeAnalyticsListener(listener: AnalyticsListener) { analyticsListeners.remove(listener) }
    fun addVideoListener(listener: VideoListener) { videoListeners.addIfAbsent(listener) }
    fun removeVideoListener(listener: VideoListener) { videoListeners.remove(listener) }
}

interface ControlDispatcher {
    fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean
    fun dispatchStop(player: Player, reset: Boolean): Boolean
}

class DefaultControlDispatcher : ControlDispatcher {
    override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
        player.playWhenReady = playWhenReady
        return true
    }

    override fun dispatchStop(player: Player, reset: Boolean): Boolean {
        player.stop(reset)
        return true
    }
}
