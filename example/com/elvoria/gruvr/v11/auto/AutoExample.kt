/*
 * Builds and creates a real MusicService, then reaches it only as Android Auto would: through a
 * bound media browser and through the session's framework callback. browse walks the catalogue
 * depth first, printing each level indented, and returns the IDs of the playable leaves. The test
 * picks the live leaf and the first on-demand leaf from that list and plays each, printing the
 * prepared URI and the session state.
 */
package com.elvoria.gruvr.v11.auto

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Plays Android Auto's part against the station API at the base-URL setting (README): starts
 * MusicService, browses it from the root down, plays the live item and an on-demand item through
 * the session's callback, and prints what Auto would see.
 */
@RunWith(RobolectricTestRunner::class)
class AutoExample {

    private val service = Robolectric.buildService(MusicService::class.java).create().get()

    /**
     * Only the first answer of each subscription is used; browsable children recurse one level
     * deeper and playable ones add their own ID, so depth 2 prints with eight spaces of indent.
     */
    private fun browse(parentId: String, depth: Int = 0): List<String> {
        val answers = service.subscribe(parentId)
        waitFor { answers.isNotEmpty() }
        return answers[0].flatMap { item ->
            println("    ".repeat(depth) + "${item.mediaId}  \"${item.description.title}\" / \"${item.description.subtitle}\"" +
                    if (item.isBrowsable) "  [browsable]" else "  [playable]")
            if (item.isBrowsable) browse(item.mediaId!!, depth + 1) else listOf(item.mediaId!!)
        }
    }

    private fun play(mediaId: String) {
        service.mediaSession.frameworkCallback().onPlayFromMediaId(mediaId, Bundle())
        service.mediaSession.frameworkCallback().onPlay()
        // currentTag is the item that toMediaSource attached to the prepared source, or null when
        // nothing was prepared.
        val prepared = service.player.currentTag as MediaMetadataCompat?
        println("play $mediaId -> prepared ${prepared?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)}, " +
                "session state ${service.mediaSession.controller.playbackState}")
    }

    @Test
    fun playsAndroidAutosPart() {
        println("Browse tree:")
        val playable = browse(MusicService.BROWSABLE_ROOT)
        val live = playable.first { it.startsWith("//__NOWPLAYING__") }
        play(live)
        // The pause gives the now-playing poll time to run, so the printed live title may already
        // be refreshed.
        Thread.sleep(1500)
        val item = service.source.first { it.description.mediaId == live }
        println("live item after the now-playing poll: \"${item.description.title}\" / \"${item.description.subtitle}\"")
        play(playable.first { it.startsWith("//__ONDEMAND__") })
    }
}
