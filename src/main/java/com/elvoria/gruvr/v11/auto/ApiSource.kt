/*
 * Loads a station's streams from a remote API and exposes them as MediaMetadataCompat items for
 * iteration. load() fetches the initial config first, then runs each request in apis through
 * MainRepository and appends the results to streams while setting state. downloadStreams turns
 * each parsed answer into metadata, filling logos, the stream URL and the station name from
 * config, so no stream request can succeed until config is loaded. reloadNowPlaying repeats only
 * the now-playing request and leaves streams and state untouched.
 */
package com.elvoria.gruvr.v11.auto

import android.content.Context
import android.support.v4.media.MediaMetadataCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.elvoria.gruvr.v11.auto.api.ApiHelper
import com.elvoria.gruvr.v11.auto.api.RetrofitBuilder
import com.elvoria.gruvr.v11.auto.model.ApiRequest
import com.elvoria.gruvr.v11.auto.model.NowPlayingFeed
import com.elvoria.gruvr.v11.auto.model.OnDemandStreams
import com.elvoria.gruvr.v11.auto.model.StreamType
import com.elvoria.gruvr.v11.auto.model.config.InitialConfig
import com.elvoria.gruvr.v11.auto.repository.MainRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApiSource(val context : Context) : AbstractMusicSource() {


    /**
     * Every network call in this class goes through this repository.
     */
    private val mainRepository = MainRepository(ApiHelper(RetrofitBuilder.apiService))


    /**
     * Reading this before downloadConfig succeeds throws, and downloadStreams catches that and
     * returns null.
     */
    internal lateinit var config: InitialConfig
    /**
     * This order sets the order of entries in streams and decides which request counts as last for
     * state 3.
     */
    internal val apis = mutableListOf(ApiRequest.NowPlayingApi, ApiRequest.OnDemandApi)
    /**
     * load replaces this list with a new one instead of changing it, so an iterator taken earlier
     * still walks the old entries.
     */
    internal var streams: List<MediaMetadataCompat> = emptyList()
    override fun iterator(): Iterator<MediaMetadataCompat> = streams.iterator()

    init {
        // initializing
        state = 2
    }

    private val glide: RequestManager = Glide.with(context)



    override suspend fun load() {
        withContext(Dispatchers.IO) {
            try {
                downloadConfig()
            } catch (e: Exception) {
                // The streams below are still requested; without a config they fail too.
                state = 4
            } finally {
                // Requests run in list order and results are appended, so now-playing entries come
                // before on-demand ones. State 3 is set only when the last request returns a list
                // and nothing earlier set 4, so 4 is never cleared here.
                apis.forEach { request ->
                    downloadStreams(request)?.let {
                        streams = streams + it
                        // 4 = error, 3 = initialized
                        if (request == apis.last() && state != 4) {
                            state = 3
                        }
                    } ?: run { state = 4 }
                }
            }
        }
    }

    suspend fun reloadNowPlaying(): MediaMetadataCompat? = withContext(Dispatchers.IO) {
        // Gives null when the request fails or returns nothing; the now-playing branch adds at
        // most one entry, so index 0 is that entry.
        return@withContext downloadStreams(ApiRequest.NowPlayingApi)?.let { list ->
            if (list.isNotEmpty()) list[0] else null
        }
    }


    private suspend fun downloadStreams(apiRequest: ApiRequest): List<MediaMetadataCompat>?  = withContext(Dispatchers.IO) {
        // A failed request or an answer that can't be read gives null, which load reports as state 4.
        return@withContext try {
            mutableListOf<MediaMetadataCompat>().also { list ->
                val json = downloadJson(apiRequest)
                when {
                    // Each on-demand stream adds its own entry and then entries for up to its
                    // first 20 sub-items, so a stream with 25 sub-items adds at most 21. Entries
                    // missing art or a media URI are dropped.
                    apiRequest == ApiRequest.OnDemandApi -> {
                        (json as OnDemandStreams).streams.forEach { item ->
                            buildIfValid(apiRequest.fromData(config.configs.images.logos.gruvr, item))?.let { list.add(it) }

                            item.items?.stream()?.limit(20)?.toArray()?.forEach {  itemsAndPods ->
                                buildIfValid(apiRequest.fromData(config.configs.images.logos.gruvr, item, itemsAndPods))?.let { list.add(it) }
                            }
                        }

                    }

                    apiRequest == ApiRequest.NowPlayingApi -> {
                        val nowPlaying  = (json as NowPlayingFeed).now_playing
                        val streamUrl = config.configs.gruvr.native.default_stream_url.android
                        // The stream URL sent in the feed is replaced by the config's default. An
                        // address ending in .m3u is resolved through the repository, and any other
                        // address is used as it is.
                        nowPlaying.stream_url =
                            if (streamUrl.endsWith(".m3u")) mainRepository.getM3u(streamUrl) else streamUrl

                        // An empty art URI falls back to the app icon, or to the main logo when
                        // there is no icon.
                        if (nowPlaying.album_art.isNullOrEmpty())
                            nowPlaying.album_art = config.configs.images.logos.gruvr_app_icon ?: config.configs.images.logos.gruvr
                        if (nowPlaying.title.isNullOrEmpty())
                            nowPlaying.title = config.configs.custom_text.names.station

                        // This entry is built without the isValid check, so it is added even when
                        // its URIs are empty.
                        apiRequest.fromData( config.configs.images.logos.gruvr_app_icon ?: config.configs.images.logos.gruvr,nowPlaying)?.build()?.let {
                            list.add(it)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // This also catches failed casts of the parsed answer and missing config.
            null
        }
    }

    private suspend fun downloadConfig() {
        config = mainRepository.getInitialConfig("whqt")
    }

    private suspend fun downloadJson(
        apiRequest: ApiRequest
    )  = if (apiRequest.type == StreamType.NowPlayingFeed) mainRepository.getStreamNowPlaying("whqt") else mainRepository.getStreamOnDemand("whqt")


    /**
     * An entry counts as valid only when both its art URI and its media URI are non-empty.
     */
    private fun isValid(metadata: MediaMetadataCompat) : Boolean {
        if (metadata.bundle.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).isNullOrEmpty()) return false
        if (metadata.bundle.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).isNullOrEmpty()) return false
        return true
    }

    private fun buildIfValid(builder: MediaMetadataCompat.Builder) : MediaMetadataCompat? = builder.build()?.let {
        if (isValid(it)) it else null
    }

}
