// Stand-in for the ad SDK's base types (manager, ad, event, player contract); plain.
package com.ad.core.adBaseManager

import android.view.Surface
import com.ad.core.macro.PlayerCapabilities
import com.ad.core.macro.PlayerState
import com.ad.core.video.AdVideoState

interface AdBaseManager

interface AdData {
    val mediaUrlString: String?
}

class AdEvent(val type: Type, val ad: AdData? = null) {
    interface Type {
        enum class State : Type { Initialized, ReadyForPlay }
    }

    override fun toString() = "AdEvent(type=$type, ad=$ad)"
}

/** What the SDK needs from a player that plays its creatives. */
interface AdPlayer {
    val name: String
    val version: String
    val playerCapabilities: List<PlayerCapabilities>
    var cacheAssetsHint: Boolean
    val isBufferingWhilePaused: Boolean
    var enqueueEnabledHint: Boolean
    val duration: Double?
    val playerState: List<PlayerState>
    var volume: Float

    fun load(creativeUrlString: String)
    fun play()
    fun pause()
    fun reset()
    fun seekToTrackEnd()
    fun enqueue(creativeUrlString: String, index: Int)
    fun dequeue(index: Int)
    fun getCurrentTime(): Double
    fun status(): Status
    fun setVideoSurface(surface: Surface)
    fun clearVideoSurface(surface: Surface)
    fun setVideoState(videoState: AdVideoState)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    enum class Status { INITIALIZED, BUFFERING, BUFFERING_FINISHED, PLAYING, PAUSED, FINISHED, FAILED }

    interface Listener {
        fun onBuffering() {}
        fun onBufferingFinished() {}
        fun onPlay() {}
        fun onResume() {}
        fun onPause() {}
        fun onEnded() {}
        fun onError(error: String) {}
        fun onSeekToTrackEnd(index: Int) {}
        fun onTrackChanged(index: Int) {}
        fun onMetadata(metadataList: List<MetadataItem>) {}
        fun onLoading(index: Int?) {}
        fun onLoadingFinished(index: Int?) {}
        fun onVolumeChanged(volume: Float) {}
        fun onVideoSizeChanged(adPlayer: AdPlayer, width: Int, height: Int) {}
    }

    data class MetadataItem(val key: String, val value: String)
}
