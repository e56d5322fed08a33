/*
 * Top-level shape of the now-playing response, with the field named after its JSON key.
 */
package com.elvoria.gruvr.v11.auto.model

data class NowPlayingFeed(
        val now_playing: NowPlaying
)
