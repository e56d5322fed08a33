/*
 * Exercises ExternalAdPlayer by calling its public methods and its ExoPlayer listener callbacks
 * directly, recording what it reports through a listener as short strings. The shared
 * CacheManager's asset set and the wrapped SimpleExoPlayer are read by reflection, so caching and
 * player state can be checked beyond the public API. setUp cancels all downloads so each test
 * starts from an empty cache.
 */
package com.obleno.streamingsample

import android.graphics.SurfaceTexture
import android.view.Surface
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.adBaseManager.AdPlayer.Status
import com.ad.core.cache.CacheManager
import com.ad.core.macro.PlayerState
import com.ad.core.video.AdVideoState
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.metadata.id3.*
import com.google.android.exoplayer2.source.MediaSourceEventListener.LoadEventInfo
import com.google.android.exoplayer2.source.MediaSourceEventListener.MediaLoadData
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExternalAdPlayerTest {

    private lateinit var player: ExternalAdPlayer
    /**
     * events holds one string per callback, such as "loading 0"; metadata holds each onMetadata
     * batch as key=value strings.
     */
    private val events = mutableListOf<String>()
    private val metadata = mutableListOf<List<String>>()

    // Kept in a field: the player holds listeners weakly.
    private val listener = object : AdPlayer.Listener {
        override fun onBuffering() = log("buffering")
        override fun onBufferingFinished() = log("buffered")
        override fun onPlay() = log("play")
        override fun onResume() = log("resume")
        override fun onPause() = log("pause")
        override fun onEnded() = log("ended")
        override fun onError(error: String) = log("error $error")
        override fun onSeekToTrackEnd(index: Int) = log("seekToTrackEnd $index")
        override fun onTrackChanged(index: Int) = log("trackChanged $index")
        override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) { metadata += metadataList.map { "${it.key}=${it.value}" } }
        override fun onLoading(index: Int?) = log("loading $index")
        override fun onLoadingFinished(index: Int?) = log("loaded $index")
        override fun onVolumeChanged(volume: Float) = log("volume $volume")
        override fun onVideoSizeChanged(adPlayer: AdPlayer, width: Int, height: Int) = log("size ${width}x$height ${adPlayer === player}")
    }

    private fun log(event: String) { events += event }

    @Before
    fun setUp() {
        CacheManager.cancelAllDownloads()
        player = ExternalAdPlayer(RuntimeEnvironment.getApplication())
        player.addListener(listener)
    }

    /**
     * Reads a private field by name; it throws if the class has no such field.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private val exo get() = field(player, "player") as SimpleExoPlayer

    /**
     * toSet copies the set, so a value already taken does not change with later cache updates.
     */
    private val cached get() = (field(CacheManager, "assets") as Set<*>).toSet()

    /**
     * The vararg position becomes the queue index, so queue("a", "b") puts a at 0 and b at 1.
     */
    private fun queue(vararg urls: String) = urls.forEachIndexed { i, url -> player.enqueue(url, i) }

    private fun state(playWhenReady: Boolean, state: Int) = player.onPlayerStateChanged(playWhenReady, state)

    /**
     * Only the window index is passed; it is the index that the loading events are expected to
     * report.
     */
    private fun started(window: Int) = player.onLoadStarted(EventTime(window), LoadEventInfo(), MediaLoadData())

    private fun completed(window: Int) = player.onLoadCompleted(EventTime(window), LoadEventInfo(), MediaLoadData())

    @Test
    fun enqueueAndDequeueKeepTheCacheInStep() {
        queue("a", "b")
        // A rawresource URL is not expected in the cache, unlike the plain ones.
        player.enqueue("rawresource://7", 2)
        player.enqueue("c", 3)
        assertEquals(setOf("a", "b", "c"), cached)
        // The first dequeue(2) removes the rawresource entry and the second removes c, which moved
        // into index 2; index 9 is out of range and changes nothing.
        player.dequeue(2)
        player.dequeue(2)
        player.dequeue(9)
        assertEquals(setOf("a", "b"), cached)
        // Seeking past the end of a drops it from the cache, leaving b.
        player.seekToTrackEnd()
        assertEquals(setOf("b"), cached)
        // With the hint off, neither enqueue nor play adds d to the cache; after turning it back
        // on, play is expected to leave the cache set empty.
        player.cacheAssetsHint = false
        player.enqueue("d", 2)
        player.play()
        assertEquals(setOf("b"), cached)
        player.cacheAssetsHint = true
        player.play()
        assertEquals(emptySet<Any>(), cached)
    }

    @Test
    fun loadWithoutEnqueueReplacesThePlaylistAndKeepsPlaying() {
        queue("a", "b")
        // While enqueueing is enabled, load reports nothing; once it is disabled, load reports
        // loading with a null index and, since the player was playing, play again.
        player.load("x")
        player.play()
        player.enqueueEnabledHint = false
        player.load("x")
        player.seekToTrackEnd()
        // The final seekToTrackEnd 0 shows x is now the current entry at index 0.
        assertEquals(listOf("loading 0", "loaded 0", "play", "loading null", "loaded null", "play", "seekToTrackEnd 0"), events)
    }

    @Test
    fun playPauseResumeAndResetSetTheStatus() {
        queue("a")
        player.play()
        player.pause()
        player.play()
        player.reset()
        assertFalse(exo.playWhenReady)
        assertEquals(Status.INITIALIZED, player.status())
        assertNull(player.duration)
        state(false, Player.STATE_BUFFERING)
        assertEquals(Status.INITIALIZED, player.status())
        // A play after pause reports resume, not play; after reset, buffering changes neither the
        // status nor the event list.
        assertEquals(listOf("loading 0", "loaded 0", "play", "pause", "resume"), events)
    }

    @Test
    fun cleanupReleasesThePlayer() {
        queue("a")
        player.play()
        player.cleanup()
        assertEquals(Player.STATE_IDLE, exo.playbackState)
    }

    @Test
    fun playerAndCacheStatesReportTrackChangeEndAndErrors() {
        queue("a", "b")
        player.play()
        // Detaching the player from the real ExoPlayer leaves the test's own calls as the only
        // input to the callbacks.
        exo.removeListener(player)
        events.clear()
        player.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_PERIOD_TRANSITION)
        // ENDED while playWhenReady is true reports ended and turns playWhenReady off; the two
        // later ENDED states add no event.
        state(true, Player.STATE_ENDED)
        assertFalse(exo.playWhenReady)
        state(false, Player.STATE_ENDED)
        state(false, Player.STATE_ENDED)
        assertEquals(Status.FINISHED, player.status())
        // A failed download sets FAILED and reports the error's message; IDLE then returns the
        // status to INITIALIZED.
        player.onDownloadFailed("b", Error("disk full"))
        assertEquals(Status.FAILED, player.status())
        state(false, Player.STATE_IDLE)
        assertEquals(Status.INITIALIZED, player.status())
        player.onPlayerError(ExoPlaybackException("decoder died"))
        assertEquals(Status.FAILED, player.status())
        // An Error without a message is reported with the asset name, as "Download Failed for c".
        player.onDownloadFailed("c", Error())
        assertEquals(listOf("trackChanged 1", "ended", "error disk full",
                "error Something went wrong with external exoplayer: decoder died", "error Download Failed for c"), events)
    }

    @Test
    fun metadataKeepsFilledFieldsAndSkipsOtherFrames() {
        // ICY info yields only its non-null field; TIT2 yields value and description; the empty
        // TXXX, the empty comment and the picture with empty MIME type and null description are
        // skipped.
        player.onMetadata(Metadata(IcyInfo(null, "u"), IcyInfo("t", null),
                TextInformationFrame("TIT2", "Title", "Hello"), TextInformationFrame("TXXX", "", ""),
                CommentFrame("eng", "c", "Nice"), CommentFrame("eng", "d", ""), ApicFrame("", null, 0, ByteArray(0))))
        player.onMetadata(Metadata(ApicFrame("image/png", "Cover", 3, ByteArray(0))))
        // None of these frame types is reported, yet the batch still arrives as an empty list.
        player.onMetadata(Metadata(PrivFrame("owner", ByteArray(1)), UrlLinkFrame("WXXX", "d", "http://x"),
                GeobFrame("a/b", "f", "d", ByteArray(1)), EventMessage("urn:x", "1", 0, 1, ByteArray(1))))
        assertEquals(listOf("url=u", "title=t", "value=Hello", "description=Title", "text=Nice"), metadata[0])
        assertEquals(listOf("Cover", "image/png"), metadata[1].map { it.substringAfter('=') })
        assertEquals(emptyList<String>(), metadata[2])
    }

    @Test
    fun volumeMuteVideoStateSurfaceAndSize() {
        player.volume = 0.5f
        assertTrue(player.playerState.isEmpty())
        // Only a volume of 0 counts as muted; 0.01 clears the state again, while each change is
        // still reported.
        player.volume = 0f
        player.setVideoState(AdVideoState.FULLSCREEN)
        assertEquals(listOf(PlayerState.FULLSCREEN, PlayerState.MUTED), player.playerState)
        player.setVideoState(AdVideoState.NORMAL)
        player.volume = 0.01f
        assertTrue(player.playerState.isEmpty())
        val surface = Surface(SurfaceTexture(1))
        player.setVideoSurface(surface)
        assertSame(surface, exo.videoSurface)
        player.clearVideoSurface(surface)
        assertNull(exo.videoSurface)
        // The size callback passes the player itself, so the logged comparison prints true.
        player.onVideoSizeChanged(640, 360, 0, 1f)
        assertEquals(listOf("volume 0.5", "volume 0.0", "volume 0.01", "size 640x360 true"), events)
    }

    @Test
    fun enqueueShiftsThePlayingIndexAtOrBeforeIt() {
        queue("a", "b")
        // a and b are queued and the seek moves playback to b at index 1.
        player.seekToTrackEnd()
        player.enqueue("x", 0)
        player.enqueue("y", 2)
        // x at 0 shifts b to 2, y at 2 shifts it to 3, and z at 4 lies after it, so the next seek
        // reports 3 and loads index 4.
        player.enqueue("z", 4)
        events.clear()
        player.seekToTrackEnd()
        assertEquals(listOf("seekToTrackEnd 3", "loading 4", "loaded 4"), events)
    }

    @Test
    fun dequeueOfThePlayingItemFallsBackToThePreviousOne() {
        queue("a", "b", "c", "d")
        player.seekToTrackEnd()
        // Playback is at b, index 1; removing d after it changes nothing, while removing b falls
        // back to a at 0, so the next seek reports 0 and loads c, now at 1.
        player.dequeue(3)
        player.dequeue(1)
        events.clear()
        player.seekToTrackEnd()
        assertEquals(listOf("seekToTrackEnd 0", "loading 1", "loaded 1"), events)
    }

    @Test
    fun bufferingAfterLoadOrSeekIsSilentAndSeekPastTheEndFinishesOnce() {
        queue("a", "b")
        player.seekToTrackEnd()
        state(false, Player.STATE_BUFFERING)
        state(false, Player.STATE_READY)
        player.seekToTrackEnd()
        player.seekToTrackEnd()
        assertEquals(Status.FINISHED, player.status())
        state(false, Player.STATE_BUFFERING)
        // BUFFERING and READY after the seek report buffering and buffered; the first seek from
        // the last track reports seekToTrackEnd 1 and finishes, the second adds nothing, and a
        // later BUFFERING reports buffering again.
        assertEquals(listOf("loading 0", "loaded 0", "seekToTrackEnd 0", "loading 1", "loaded 1", "buffering", "buffered", "seekToTrackEnd 1", "buffering"), events)
    }

    @Test
    fun loadingIsReportedOncePerAsset() {
        queue("a", "b", "c")
        started(1)
        started(1)
        completed(2)
        player.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_PERIOD_TRANSITION)
        player.play()
        completed(1)
        // The repeated started(1) and completed(2) add nothing; loaded 1 is expected before play,
        // and the later completed(1) adds no event.
        assertEquals(listOf("loading 0", "loaded 0", "loading 1", "trackChanged 1", "loaded 1", "play"), events)
    }
}
