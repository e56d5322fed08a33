/*
 * Serves the station API from a local MockWebServer to tests and examples. documents maps request
 * paths to bodies, and any path not in it gets a 404, which is how tests make an endpoint fail.
 * reset writes the default catalogue under the /v3/ base, which the initializer publishes as the
 * gruvr.api.url property, plus a playlist at the server root. waitFor, frameworkCallback and
 * subscribe let test code act as Android Auto from the main thread.
 */
package com.elvoria.gruvr.v11.auto

import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaSession
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaSessionCompat
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.awaitility.kotlin.await
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The station API for tests: one MockWebServer, set as the base URL before RetrofitBuilder is
 * first used, serving the documents that a test puts under their paths.
 */
object StationApi {
    private val server = MockWebServer()
    /**
     * The server's dispatcher thread reads this map while tests write it, hence a concurrent map.
     */
    val documents = ConcurrentHashMap<String, String>()

    init {
        // Lookup is by the exact request path, so a key must match the path Retrofit sends, such
        // as /v3/config/whqt.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                documents[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        server.start()
        // The object's initializer runs on first access to StationApi, so code must touch
        // StationApi before RetrofitBuilder reads this property.
        System.setProperty("gruvr.api.url", server.url("/v3/").toString())
    }

    fun url(path: String) = server.url(path).toString()

    /** The default catalogue: a live station behind an .m3u playlist and two on-demand streams. */
    fun reset(streamUrl: String = url("/whqt.m3u"), logo: String = "http://art/logo.png", appIcon: String? = "http://art/icon.png") {
        documents.clear()
        documents["/v3/config/whqt"] = """{"configs": {"images": {"logos": {"gruvr": "$logo", "gruvr_app_icon": ${appIcon?.let { "\"$it\"" }}}},
            "gruvr": {"native": {"default_stream_url": {"android": "$streamUrl"}}}, "custom_text": {"names": {"station": "WHQT"}}}}"""
        // The first line that is neither blank nor a "#" comment is the mp3 URL, which is what
        // getM3u returns.
        documents["/whqt.m3u"] = "#EXTM3U\n\n#EXTINF:-1,WHQT\nhttp://radio/live.mp3\n"
        nowPlaying("Morning Tide", "The Early Hours")
        onDemand(stream("7", "http://art/talk.png", item("ab", "http://talk/ab.mp3"), item("ef", "")) + "," +
                stream("9", "http://art/jazz.png"))
    }

    fun nowPlaying(title: String, artist: String, art: String = "") {
        // Only title, artist and art vary; the values are inserted raw, so a double quote in one
        // of them would break the JSON.
        documents["/v3/nowplaying/whqt"] = """{"now_playing": {"album_art": "$art", "artist": "$artist", "stream_url": "",
            "length": "3:41", "title": "$title", "id": "1", "seconds_left": 95}}"""
    }

    /**
     * streams is a comma-separated list of stream objects, so callers join several with ",".
     */
    fun onDemand(streams: String) {
        documents["/v3/ondemand/whqt"] = """{"streams": [$streams]}"""
    }

    fun stream(id: String, icon: String, vararg items: String) = """{"id": "$id", "icon": "$icon", "menu_name": "Show $id",
        "menu_subtitle": "Weekly", "np_name": "On air", "android_url": "http://radio/$id.mp3"
        ${if (items.isEmpty()) "" else ", \"items\": [${items.joinToString()}]"}}"""

    fun item(guid: String, mediaUrl: String) =
        """{"guid": "$guid", "title": "Episode $guid", "media_url": "$mediaUrl", "authors": [{"name": "Dana"}]}"""
}

/** Waits on the main thread, running what is posted to the main looper meanwhile. */
fun waitFor(condition: () -> Boolean) {
    // Polling in the calling thread keeps the condition on the main thread, which idling the main
    // looper needs; after 15 seconds await throws.
    await.pollInSameThread().atMost(Duration.ofSeconds(15)).until {
        // Each poll first runs what was posted to the main looper, such as browse answers and
        // connection callbacks.
        ShadowLooper.idleMainLooper()
        condition()
    }
}

/**
 * The framework callback of a session, as Android Auto reaches it: under Robolectric a
 * MediaControllerCompat's transport controls don't reach the session.
 */
fun MediaSessionCompat.frameworkCallback(): MediaSession.Callback {
    // Reads two private fields named mCallback in turn, first on the framework session and then on
    // the object found there; getDeclaredField throws NoSuchFieldException if either name is
    // absent.
    val handler = MediaSession::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
        .get(mediaSession as MediaSession)
    return handler.javaClass.getDeclaredField("mCallback").apply { isAccessible = true }
        .get(handler) as MediaSession.Callback
}

/** Browses as Android Auto does: binds the service, subscribes, and keeps every answer. */
fun MusicService.subscribe(parentId: String): MutableList<List<MediaItem>> {
    val app = RuntimeEnvironment.getApplication()
    val component = ComponentName(app, MusicService::class.java)
    // bindService for this component answers with this instance's binder, so the browser talks to
    // the service under test instead of starting a new one.
    shadowOf(app).setComponentNameAndServiceForBindService(component, onBind(Intent("android.media.browse.MediaBrowserService")))
    val answers = mutableListOf<List<MediaItem>>()
    val browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
    browser.connect()
    // A browser must be connected before it can subscribe.
    waitFor { browser.isConnected }
    browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
        // Every call appends, so a later notifyChildrenChanged shows up as a further answer; the
        // list stays empty until the first answer arrives.
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaItem>) { answers += children }
    })
    return answers
}
