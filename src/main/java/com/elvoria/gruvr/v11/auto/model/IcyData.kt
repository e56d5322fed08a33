/*
 * An Observable holding the latest ICY metadata, so observers learn of every update.
 */
package com.elvoria.gruvr.v11.auto.model

import com.google.android.exoplayer2.metadata.icy.IcyInfo
import java.util.Observable

/**
 * Holds the latest ICY metadata of the playing stream; each new value notifies the observers.
 */
class IcyData : Observable() {

    var data: IcyInfo? = null
        set(value) {
            field = value
            // Observable only notifies after setChanged, and notifyObservers clears the flag
            // again, so each assignment notifies once.
            setChanged()
            notifyObservers()
        }

    /**
     * Widens the protected clearChanged to public.
     */
    public override fun clearChanged() = super.clearChanged()
}
