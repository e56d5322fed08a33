/*
 * Checks how ApiSource turns the documents served by StationApi into catalogue items. Each test
 * resets or edits those documents first, then load builds a fresh source and runs its load to the
 * end on the test thread, so results are checked without any looper. live finds the now-playing
 * entry by its fixed media ID.
 */
package com.elvoria.gruvr.v11.auto

import android.support.v4.media.MediaMetadataCompat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiSourceTest {

    /**
     * runBlocking makes the suspending load finish before the source is returned.
     */
    private fun load() = ApiSource(RuntimeEnvironment.getApplication()).also { runBlocking { it.load() } }

    private fun ApiSource.live() = first { it.description.mediaId == "//__NOWPLAYING__/__STATION__" }

    @Test
    fun usesAStreamUrlThatIsNoPlaylistAsItIs() {
        StationApi.reset(streamUrl = "http://radio/direct.aac")
        assertEquals("http://radio/direct.aac", load().live().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
    }

    @Test
    fun fillsBlankLiveArtAndTitleFromTheConfig() {
        StationApi.reset()
        // The title is blank and the art is left empty by default, so the expected title is the
        // station name from the config and the art is the app icon.
        StationApi.nowPlaying("", "The Early Hours")
        val live = load().live()
        assertEquals("WHQT", live.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("http://art/icon.png", live.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
        // With appIcon null the config carries a JSON null, so the live art is expected to fall
        // back to the logo.
        StationApi.reset(appIcon = null)
        assertEquals("http://art/logo.png", load().live().getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
    }

    @Test
    fun dropsOnDemandEntriesWithoutArtOrMediaUri() {
        // An empty logo removes the config's fallback art. Stream 7 keeps item ab but not ef,
        // whose media URL is empty, and stream 9 is dropped for having no icon; drop(1) skips the
        // live entry that comes first.
        StationApi.reset(logo = "")
        StationApi.onDemand(StationApi.stream("7", "http://art/talk.png", StationApi.item("ab", "http://talk/ab.mp3"),
            StationApi.item("ef", "")) + "," + StationApi.stream("9", ""))
        val ids = load().map { it.description.mediaId }
        assertEquals(listOf("//__ONDEMAND__/7", "//__ONDEMAND__/7/ab"), ids.drop(1))
    }

    @Test
    fun takesAtMostTwentyItemsOfAStream() {
        StationApi.reset()
        // Item guids run 0 to 24; only 20 are expected to be kept, and the source still reaches
        // ready.
        StationApi.onDemand(StationApi.stream("7", "http://art/talk.png", *Array(25) { StationApi.item("$it", "http://talk/$it.mp3") }))
        val source = load()
        assertEquals(20, source.count { it.description.mediaId!!.startsWith("//__ONDEMAND__/7/") })
        assertEquals(3, source.state)
    }

    @Test
    fun fallsBackToTheMenuSubtitleWhenItemsOrAuthorsAreEmpty() {
        StationApi.reset()
        // Item ab gets an empty authors list and stream 9 an empty items array, so stream 9 stays
        // a single entry with no children.
        StationApi.onDemand(StationApi.stream("7", "http://art/talk.png", StationApi.item("ab", "http://talk/ab.mp3").replace("[{\"name\": \"Dana\"}]", "[]")) +
            "," + StationApi.stream("9", "http://art/jazz.png").replace("\"np_name\"", "\"items\": [], \"np_name\""))
        val entries = load().drop(1)
        assertEquals(listOf("//__ONDEMAND__/7", "//__ONDEMAND__/7/ab", "//__ONDEMAND__/9"), entries.map { it.description.mediaId })
        assertEquals(listOf("Weekly", "Weekly"), listOf(entries[0], entries[2]).map { it.description.subtitle })
        // With no author left, ab has no artist instead of an empty one.
        assertNull(entries[1].getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
    }

    @Test
    fun reportsTheErrorStateWhenTheConfigOrAStreamCannotBeHad() {
        StationApi.reset()
        // A removed path gets a 404, so the config fetch fails and the source is expected to end
        // in state 4.
        StationApi.documents.remove("/v3/config/whqt")
        assertEquals(4, load().state)
        StationApi.reset()
        StationApi.documents.remove("/v3/ondemand/whqt")
        val source = load()
        assertEquals(4, source.state)
        // When the on-demand fetch fails, the live item built before it is expected to remain in
        // the source.
        assertEquals(listOf("//__NOWPLAYING__/__STATION__"), source.map { it.description.mediaId })
    }
}
