/*
 * Forwards to ApiHelper; only getM3u adds work, reducing a playlist body to one stream URL. For
 * the test playlist of "#EXTM3U", a blank line, "#EXTINF:-1,WHQT" and then the mp3 URL, the mp3
 * URL is returned; a body with no such line makes first throw NoSuchElementException.
 */
package com.elvoria.gruvr.v11.auto.repository

import com.elvoria.gruvr.v11.auto.api.ApiHelper

class MainRepository(private val apiHelper: ApiHelper) {

    suspend fun getInitialConfig(station: String) = apiHelper.getInitialConfig(station)

    suspend fun getStreamNowPlaying(station: String) = apiHelper.getStreamNowPlaying(station)

    suspend fun getStreamOnDemand(station: String) = apiHelper.getStreamOnDemand(station)

    /**
     * The stream URL of a playlist is its first line that is neither blank nor a "#" comment.
     */
    suspend fun getM3u(url: String): String = apiHelper.getM3u(url).string().lines()
        .map { it.trim() }
        .first { it.isNotEmpty() && !it.startsWith("#") }
}
