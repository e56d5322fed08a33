// Stand-in for ExoPlayer's API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

interface MediaSource {
    val tag: Any?
}

interface MediaSourceEventListener {
    class LoadEventInfo
    class MediaLoadData
}

/** Playlist of sources, in order; the player reads its size live. */
class ConcatenatingMediaSource(vararg mediaSources: MediaSource) : MediaSource {
    private val sources = mutableListOf(*mediaSources)

    override val tag: Any? get() = null

    val size: Int get() = synchronized(sources) { sources.size }

    /**
     * This only edits the list, whereas in ExoPlayer the change also reaches the player's
     * timeline.
     */
    fun addMediaSource(mediaSource: MediaSource) {
        synchronized(sources) { sources.add(mediaSource) }
    }

    fun addMediaSource(index: Int, mediaSource: MediaSource) {
        synchronized(sources) { sources.add(index, mediaSource) }
    }

    fun removeMediaSource(index: Int): MediaSource = synchronized(sources) { sources.removeAt(index) }

    fun getMediaSource(index: Int): MediaSource = synchronized(sources) { sources[index] }

    fun clear() {
        synchronized(sources) { sources.clear() }
    }
}

/** Shared base of the uri-backed sources: keeps uri, tag and data source factory. */
abstract class UriMediaSource(val uri: Uri, override val tag: Any?, val dataSourceFactory: DataSource.Factory) :
    MediaSource {
    abstract class Factory<S : UriMediaSource>(
        private val dataSourceFactory: DataSource.Factory,
        private val create: (Uri, Any?, DataSource.Factory) -> S
    ) {
        private var tag: Any? = null

        /**
         * This can still be called after a source was made, unlike ExoPlayer's factories, which
         * throw once createMediaSource has run.
         */
        fun setTag(tag: Any?): Factory<S> = apply { this.tag = tag }

        fun createMediaSource(uri: Uri): S = create(uri, tag, dataSourceFactory)
    }
}

class ProgressiveMediaSource(uri: Uri, tag: Any?, dataSourceFactory: DataSource.Factory) :
    UriMediaSource(uri, tag, dataSourceFactory) {
    class Factory(dataSourceFactory: DataSource.Factory) :
        UriMediaSource.Factory<ProgressiveMediaSource>(dataSourceFactory, ::ProgressiveMediaSource)
}
