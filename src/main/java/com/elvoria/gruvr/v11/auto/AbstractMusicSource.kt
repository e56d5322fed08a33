/*
 * Tracks a source's load state and holds callbacks until loading ends in ready or error, then runs
 * each callback exactly once. Subclasses implement load and set state as it progresses.
 */
package com.elvoria.gruvr.v11.auto

import android.support.v4.media.MediaMetadataCompat

/**
 * A source of playable items. state: 1 created, 2 loading, 3 ready, 4 error.
 */
abstract class AbstractMusicSource : Iterable<MediaMetadataCompat> {

    /**
     * Also the lock for state writes, so whenReady cannot queue an action after state became 3 or
     * 4 but before the waiting list was drained.
     */
    private val onReadyListeners = mutableListOf<(Boolean) -> Unit>()

    /**
     * Setting 3 or 4 runs, once, the actions that wait in [whenReady]: with true for 3, false for 4.
     */
    var state: Int = 1
        set(value) {
            // The list is copied and cleared inside the lock but run outside it, so a slow action
            // never holds the lock; setting 3 a second time finds the list empty and runs nothing.
            val waiting = synchronized(onReadyListeners) {
                field = value
                if (value != 3 && value != 4) return
                onReadyListeners.toList().also { onReadyListeners.clear() }
            }
            waiting.forEach { it(value == 3) }
        }

    /**
     * Runs the action at once and returns true when the source is ready or failed; otherwise keeps
     * it for later and returns false.
     */
    fun whenReady(performAction: (Boolean) -> Unit): Boolean {
        synchronized(onReadyListeners) {
            if (state != 3 && state != 4) {
                onReadyListeners += performAction
                return false
            }
        }
        // Runs outside the lock and reads state again, so the action gets true only if the state
        // is 3 at that moment.
        performAction(state == 3)
        return true
    }

    abstract suspend fun load()
}
