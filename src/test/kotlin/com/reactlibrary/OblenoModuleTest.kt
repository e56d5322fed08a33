/*
 * Exercises OblenoModule through the app's own React context under Robolectric. Each test calls a
 * bridge method, then checks either the "OblenoEvent" payloads the context recorded in
 * emittedEvents or the global state of OblenoSDK. The initialize helper hands the call to a worker
 * thread and waits for its answer, while decorate expects its callback to run before decorateURL
 * returns. Player callbacks are driven on the module's private ExternalAdPlayer, fetched by
 * reflection, and ad responses go straight to handleResponse with the recording Manager. OblenoSDK
 * is a process-wide object, so tearDown must clear it after every test.
 */
package com.reactlibrary

import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.ad.core.adManager.AdManagerSettings
import com.elvoria.gruvr.v11.MainApplication
import com.elvoria.gruvr.v11.auto.waitFor
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.obleno.sdk.OblenoSDK
import com.obleno.streamingsample.ExternalAdPlayer
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OblenoModuleTest {

    /**
     * The !! fails the test class's construction if the instance manager has no current context
     * right after the background start is requested.
     */
    private val context = (RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost.reactInstanceManager
        .run { createReactContextInBackground(); currentReactContext!! }
    /**
     * The module is the instance registered in that context, so its events land in the same
     * emittedEvents list the helpers read.
     */
    private val module = context.getNativeModule(OblenoModule::class.java)!!
    private val stream = "http://127.0.0.1:8080/stream/whqt.mp3"

    /**
     * Without this, afrConfig and context set by one test would leak into the next;
     * prerollRequestReportsNoServerBeforeInitializeAndNoAdAfter depends on starting with no
     * server.
     */
    @After
    fun tearDown() = OblenoSDK.cleanup()

    /**
     * Keeps only events named "OblenoEvent" and casts each payload to ReadableMap; a payload of
     * any other type makes the cast throw.
     */
    private fun events() = context.emittedEvents.filter { it.first == "OblenoEvent" }.map { it.second as ReadableMap }

    /**
     * Pairs each event's action with the value under key; events without that key pair up with
     * null, as playerEventsReachJs expects.
     */
    private fun sent(key: String) = events().map { it.getString("action") to it.getString(key) }

    /** Runs initialize off the main thread, as the bridge does, while the main looper is idled. */
    private fun initialize(): Any {
        // Two zones are given, but the AFR config is expected to carry only the adbreak zone "12",
        // as initializeAnswersReadyAndConfiguresTheSdk checks.
        val config = Arguments.createMap().apply {
            putString("server", "ads.example")
            putMap("zones", Arguments.createMap().apply { putString("preroll", "11"); putString("adbreak", "12") })
        }
        // The answer is written on the worker thread and read on the test thread, so it goes
        // through an AtomicReference.
        val answer = AtomicReference<Any>()
        thread { module.initialize(config) { answer.set(it[0]) } }
        waitFor { answer.get() != null }
        return answer.get()
    }

    private fun decorate(url: String): String {
        // If the callback has not run when decorateURL returns, answer is still null and the cast
        // to String throws.
        var answer: Any? = null
        module.decorateURL(url) { answer = it[0] }
        return answer as String
    }

    /**
     * Reads the private field by name, so renaming externalAdPlayer breaks every test that uses
     * this helper.
     */
    private fun player() = OblenoModule::class.java.getDeclaredField("externalAdPlayer")
        .apply { isAccessible = true }.get(module) as ExternalAdPlayer

    /**
     * A recording AdManager: it remembers the attached listener and whether prepare ran, and
     * prepare sends Initialized once per ad and then ReadyForPlay, the same order DefaultAdManager
     * uses.
     */
    private class Manager(private val ads: List<AdData>) : AdManager {
        override var adManagerSettings: AdManagerSettings? = null
        var attached: AdManagerListener? = null
        var prepared = false

        override fun getAds() = ads
        override fun setListener(listener: AdManagerListener) { attached = listener }
        override fun prepare() {
            prepared = true
            ads.forEach { attached?.onEventReceived(this, AdEvent(AdEvent.Type.State.Initialized, it)) }
            attached?.onEventReceived(this, AdEvent(AdEvent.Type.State.ReadyForPlay))
        }
    }

    @Test
    fun initializeAnswersReadyAndConfiguresTheSdk() {
        // The answer is compared through its toString, so only the single key isReady with the
        // value true passes.
        assertEquals("{isReady=true}", initialize().toString())
        val afr = OblenoSDK.afrConfig!!
        assertEquals("ads.example" to "12", afr.server to afr.zoneId)
        assertSame(context, OblenoSDK.context)
    }

    @Test
    fun decorateURLAnswersAndAnnouncesTheDecoratedUrl() {
        initialize()
        val url = decorate(stream)
        // The decorated URL must differ from the stream but keep it as a prefix;
        // OblenoAdStreamManager.decorate does this by appending the afr and zone query parameters.
        assertTrue(url, url != stream && url.startsWith(stream))
        assertEquals(listOf("willStartPlaying" to url), sent("url"))
    }

    @Test
    fun playAnnouncesTheStreamMutedAndStopSendsNothingMore() {
        initialize()
        module.play(stream)
        // play sends exactly one event, and volume 0 shows the external player was muted.
        assertEquals(listOf("willStartPlaying"), events().map { it.getString("action") })
        assertEquals(0f, player().volume, 0f)
        module.stop()
        // This counts every emitted event, not only OblenoEvent ones, so stop must emit nothing of
        // any name.
        assertEquals(1, context.emittedEvents.size)
    }

    @Test
    fun prerollRequestReportsNoServerBeforeInitializeAndNoAdAfter() {
        // Before initialize the request has no server, so AdRequestConnection answers Error("no
        // server"), whose toString gives "java.lang.Error: no server". After initialize it answers
        // an ad manager with no ads, which the module reports as "no preroll ad flighted".
        module.requestOblenoPrerollAd()
        initialize()
        module.requestOblenoPrerollAd()
        assertEquals(listOf("error" to "java.lang.Error: no server", "error" to "no preroll ad flighted"), sent("error"))
    }

    @Test
    fun playerEventsReachJs() {
        initialize()
        val url = decorate(stream)
        player().apply {
            // The first ready-and-playing report adds no event, so the pause, resume and finish in
            // the expected list come from the next three calls.
            onPlayerStateChanged(true, Player.STATE_READY)
            onPlayerStateChanged(false, Player.STATE_READY)
            onPlayerStateChanged(true, Player.STATE_READY)
            onPlayerStateChanged(false, Player.STATE_ENDED)
            onPlayerError(ExoPlaybackException("x"))
            onMetadata(Metadata(IcyInfo("t", null)))
        }
        // Drops the willStartPlaying event that decorate sent, leaving only the events caused by
        // the player calls.
        val sent = sent("url").drop(1)
        assertEquals(listOf("didPausePlaying" to url, "didResumePlaying" to url, "didFinishPlaying" to url,
            "error" to null, "metadataChanged" to null), sent)
        // Index 4 skips willStartPlaying, didPause, didResume and didFinish, so it is the error
        // event; index 5 is the metadata event.
        assertEquals("java.lang.Error: Something went wrong with external exoplayer: x", events()[4].getString("error"))
        assertEquals("t", events()[5].getMap("metadata")!!.getString("title"))
    }

    @Test
    fun playerMetadataAnswersAnEmptyMap() {
        var answer: Any? = null
        // No initialize is needed here: the answer is an empty map whatever key and value are
        // passed.
        module.playerMetadata("title", "x") { answer = it[0] }
        assertEquals("{}", answer.toString())
    }

    @Test
    fun onDestroyClearsTheSdk() {
        initialize()
        module.onDestroy()
        assertNull(OblenoSDK.afrConfig)
        assertNull(OblenoSDK.context)
    }

    @Test
    fun responseWithErrorAndManagerReportsTheErrorAndPreparesTheManager() {
        val manager = Manager(emptyList())
        // With both an error and a manager, the error is still reported and the manager is still
        // configured with videoViewId 1, given a listener, and prepared.
        module.handleResponse(Error("boom"), manager)
        assertEquals("error" to "java.lang.Error: boom", sent("error").first())
        assertEquals(1, manager.adManagerSettings?.videoViewId)
        assertNotNull(manager.attached)
        assertTrue(manager.prepared)
    }

    @Test
    fun managerWithAnAdReportsItsPrerollAndNoError() {
        val ad = object : AdData { override val mediaUrlString = "http://ads.example/ad.mp3" }
        module.handleResponse(null, Manager(listOf(ad)))
        assertEquals(listOf("preroll" to "http://ads.example/ad.mp3"), sent("mediaUrl"))
    }
}
