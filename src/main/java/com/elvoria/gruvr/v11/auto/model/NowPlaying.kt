/*
 * Holds one now-playing response, which NowPlayingApi.fromData reads to build the playable station
 * entry.
 */
package com.elvoria.gruvr.v11.auto.model

data class NowPlaying(
        val album_name: String?,
        var album_art: String?,
        val artist: String,
        var stream_url: String,
        var length: String,
        var title: String?,
        val id: String,
        val seconds_left: Int
)
