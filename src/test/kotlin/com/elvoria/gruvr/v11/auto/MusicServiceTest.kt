/*
 * Runs MusicService under Robolectric against StationApi's default catalogue and drives it as
 * Android Auto would: browsing through subscribe and control through the session's framework
 * callback. Each test starts a fresh service, usually waiting for state 3 through ready, and
 * tearDown destroys it so player, session and scope do not carry over. Playback is checked through
 * the player's current tag, which is the item the preparer built a source for, and through the
 * session's playback state.
 */
package com.elvoria.gruvr.v11.auto

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.elvoria.gruvr.v11.MainApplication
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {

    private lateinit var controller: ServiceController<MusicService>
    /**
     * A getter, so it always reads the controller that the latest start assigned.
     */
    private val service get() = controller.get()
    private val live = "//__NOWPLAYING__/__STATION__"

    @Before
    fun setUp() = StationApi.reset()

    @After
    fun tearDown() = controller.destroy().let { }

    private fun start(): MusicService {
        controller = Robolectric.buildService(MusicService::class.java).create()
        return service
    }

    /**
     * Waits for state 3 only, so a load that ends in 4 makes waitFor time out after 15 seconds.
     */
    private fun ready() = start().also { waitFor { it.source.state == 3 } }

    private fun item(mediaId: String) = service.source.first { it.description.mediaId == mediaId }

    private fun play(mediaId: String) = service.mediaSession.frameworkCallback().onPlayFromMediaId(mediaId, Bundle())

    private fun preparedUri() = (service.player.currentTag as MediaMetadataCompat?)?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)

    @Test
    fun loadsTheCatalogueWithTheLiveStreamFromItsPlaylist() {
        val source = ready().source
        // The live item comes first, then each stream followed by its items; ef is missing because
        // its media URL is empty, and the live URI is the line read from the playlist.
        assertEquals(listOf(live, "//__ONDEMAND__/7", "//__ONDEMAND__/7/ab", "//__ONDEMAND__/9"), source.map { it.description.mediaId })
        assertEquals("http://radio/live.mp3", item(live).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
    }

    @Test
    fun browsesFromTheRootDownOnceLoaded() {
        start()
        val root = service.subscribe("/")
        val onDemand = service.subscribe("//__ONDEMAND__")
        val stream = service.subscribe("//__ONDEMAND__/7")
        // The subscriptions are made before loading ends, so each gets its one answer only once
        // the source is ready.
        waitFor { root.size == 1 && onDemand.size == 1 && stream.size == 1 }
        assertEquals(listOf("Live", "On Demand"), root[0].map { it.description.title.toString() })
        // Stream 7 has an item and is browsable; stream 9 has none.
        assertEquals(listOf(true, false), onDemand[0].map { it.isBrowsable })
        assertEquals(listOf("//__ONDEMAND__/7/ab"), stream[0].map { it.mediaId })
        assertTrue(stream[0][0].isPlayable)
    }

    @Test
    fun playsFromMediaIdThroughTheSession() {
        ready()
        (service.application as MainApplication).reactNativeHost.reactInstanceManager.createReactContextInBackground()
        play("//__ONDEMAND__/7/ab")
        assertEquals("http://talk/ab.mp3", preparedUri())
        val context = (service.application as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
        assertEquals(listOf("ANDROID_AUTO_PLAY"), context.emittedEvents.map { it.first })
        val state = { service.mediaSession.controller.playbackState }
        // Preparing alone leaves the session paused, while advertising play-from-media-ID; only
        // onPlay moves it to playing.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().state)
        assertTrue(state().actions and PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID != 0L)
        service.mediaSession.frameworkCallback().onPlay()
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().state)
        service.mediaSession.frameworkCallback().onPause()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().state)
        service.mediaSession.frameworkCallback().onStop()
        assertEquals(Player.STATE_IDLE, service.player.playbackState)
    }

    @Test
    fun refreshesTheLiveItemFromThePolledFeed() {
        ready()
        val liveRoot = service.subscribe("//__NOWPLAYING__")
        play(live)
        // The document changes after play, so only the poll can bring the new title; each change
        // notifies the live root, and lastOrNull picks the latest answer.
        StationApi.nowPlaying("Evening Tide", "Night Owls")
        waitFor { liveRoot.lastOrNull()?.single()?.description?.title == "Evening Tide" }
        assertEquals("Night Owls", liveRoot.last().single().description.subtitle)
    }

    @Test
    fun stopsPollingTheLiveFeedOnALaterPrepare() {
        ready()
        play(live)
        // A later prepare stops the live poll: after 1.5 seconds the live item still has its first
        // title.
        play("//__ONDEMAND__/7/ab")
        StationApi.nowPlaying("Evening Tide", "Night Owls")
        Thread.sleep(1500)
        assertEquals("Morning Tide", item(live).description.title)
    }

    @Test
    fun splitsLiveIcyTitlesIntoArtistAndSong() {
        ready()
        play(live)
        // Rendering the metadata calls the player's metadata output at once, so no wait is needed;
        // the ICY title is expected to split into subtitle and title at " - ".
        service.player.renderMetadata(Metadata(IcyInfo("Some Artist - Some Song", null)))
        assertEquals("Some Song", item(live).description.title)
        assertEquals("Some Artist", item(live).description.subtitle)
    }

    @Test
    fun replaysTheLastSourceOnSearchAndReportsItUnsupported() {
        ready()
        play("//__ONDEMAND__/7/ab")
        // stop(true) clears the prepared source, so a non-null tag afterwards proves the search
        // prepared the last source again.
        service.player.stop(true)
        service.mediaSession.frameworkCallback().onPlayFromSearch("jazz", Bundle())
        assertEquals("http://talk/ab.mp3", preparedUri())
        assertTrue(service.player.playWhenReady)
        assertEquals(PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED, service.mediaSession.controller.playbackState.errorCode)
    }

    @Test
    fun reportsSearchUnsupportedWhenNothingWasPreparedBefore() {
        ready()
        service.mediaSession.frameworkCallback().onPlayFromSearch("jazz", Bundle())
        // With nothing prepared before, the search prepares nothing and still reports the error
        // code.
        assertNull(service.player.currentTag)
        assertEquals(PlaybackStateCompat.ERROR_CODE_NOT_SUPPORTED, service.mediaSession.controller.playbackState.errorCode)
    }

    @Test
    fun preparesNothingForAnUnknownIdOrAUriWithoutHttp() {
        // Written after setUp's reset and before ready, so the load sees a stream whose only item
        // has an rtsp URI.
        StationApi.onDemand(StationApi.stream("7", "http://art/talk.png", StationApi.item("rt", "rtsp://talk/rt")))
        ready()
        play("//__ONDEMAND__/missing")
        assertNull(service.player.currentTag)
        // This ID exists, but its URI is not http, so nothing is expected to be prepared.
        play("//__ONDEMAND__/7/rt")
        assertNull(service.player.currentTag)
        assertEquals(Player.STATE_IDLE, service.player.playbackState)
    }

    @Test
    fun showsTheStationWhenThePolledFeedHasNoSubtitle() {
        ready()
        play(live)
        // Only the artist changes, to blank; the polled update is expected to show the station
        // name as title and an empty subtitle.
        StationApi.nowPlaying("Morning Tide", "")
        waitFor { item(live).description.title == "WHQT" }
        assertEquals("", item(live).description.subtitle)
    }

    @Test
    fun onDemandIcyTitleKeepsThePreviousTitleAsSubtitle() {
        ready()
        play("//__ONDEMAND__/7/ab")
        // For an on-demand item the ICY title replaces the title and the old title, "Episode ab",
        // becomes the subtitle.
        service.player.renderMetadata(Metadata(IcyInfo("Chapter 2", null)))
        assertEquals("Chapter 2", item("//__ONDEMAND__/7/ab").description.title)
        assertEquals("Episode ab", item("//__ONDEMAND__/7/ab").description.subtitle)
    }
}
