/*
 * Runs the Obleno module's public methods in a fixed order on a worker thread while the test
 * thread polls the main looper until the worker sets done. An exception from the worker is stored
 * in failure and rethrown on the test thread, so a crash fails the test instead of being lost with
 * the thread. The emitted events are printed only after the worker ends, so the list holds
 * everything the whole call sequence produced.
 */
package com.reactlibrary

import com.elvoria.gruvr.v11.MainApplication
import com.elvoria.gruvr.v11.auto.waitFor
import com.facebook.react.bridge.Arguments
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the JS app's part against the "Obleno" module as MainApplication registers it: calls its
 * methods in the order an app would, off the main thread, and prints each answer and every event
 * that JS received.
 */
@RunWith(RobolectricTestRunner::class)
class OblenoExample {

    /**
     * Written by the worker and read by the polling test thread, so both fields are volatile to
     * make the writes visible there.
     */
    @Volatile private var done = false
    @Volatile private var failure: Throwable? = null

    @Test
    fun playsTheJsAppsPart() {
        val manager = (RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost.reactInstanceManager
        // The next line reads currentReactContext at once and asserts it non-null, so the context
        // must exist by then or the test throws.
        manager.createReactContextInBackground()
        val context = manager.currentReactContext!!
        val module = context.getNativeModule(OblenoModule::class.java)!!
        // zones maps each zone name to its id; the whole map is what initialize receives and what
        // its printed answer echoes.
        val config = Arguments.createMap().apply {
            putString("server", "ads.example")
            putMap("zones", Arguments.createMap().apply { putString("preroll", "11"); putString("adbreak", "12") })
        }
        val url = "http://127.0.0.1:8080/stream/whqt.mp3"

        thread {
            try {
                println("requestOblenoPrerollAd() before initialize")
                // Called both before and after initialize, so the output shows how the module
                // answers in each state.
                module.requestOblenoPrerollAd()
                module.initialize(config) { println("initialize($config) -> ${it.toList()}") }
                module.decorateURL(url) { println("decorateURL($url) -> ${it.toList()}") }
                println("play($url)")
                module.play(url)
                println("stop()")
                module.stop()
                println("requestOblenoPrerollAd() after initialize")
                module.requestOblenoPrerollAd()
                module.playerMetadata("title", "x") { println("playerMetadata(title, x) -> ${it.toList()}") }
                println("onDestroy()")
                module.onDestroy()
            } catch (t: Throwable) {
                failure = t
            } finally {
                done = true
            }
        }
        // waitFor idles the main looper on every poll, so work the module posts to the main thread
        // still runs while the worker waits on it.
        waitFor { done }
        failure?.let { throw it }

        println("Events JS received:")
        context.emittedEvents.forEach { (name, data) -> println("  $name $data") }
    }
}
