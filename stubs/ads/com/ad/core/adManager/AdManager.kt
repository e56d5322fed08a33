// Stand-in for the ad SDK's ad manager types; plain.
package com.ad.core.adManager

import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent

interface AdManager : AdBaseManager {
    var adManagerSettings: AdManagerSettings?
    fun getAds(): List<AdData>
    fun setListener(listener: AdManagerListener)
    fun prepare()
}

interface AdManagerListener {
    fun onEventReceived(adManager: AdManager, event: AdEvent)
    fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error)
}

class AdManagerSettings private constructor(val videoViewId: Int) {
    class Builder {
        private var videoViewId = 0
        fun videoViewId(id: Int) = apply { videoViewId = id }
        fun build() = AdManagerSettings(videoViewId)
    }
}

/** The manager the SDK hands out: prepare() reports each ad it holds, then that it is ready. */
class DefaultAdManager(private val ads: List<AdData>) : AdManager {
    @Volatile
    override var adManagerSettings: AdManagerSettings? = null
    @Volatile
    private var listener: AdManagerListener? = null

    override fun getAds(): List<AdData> = ads

    override fun setListener(listener: AdManagerListener) {
        this.listener = listener
    }

    override fun prepare() {
        val l = listener ?: return
        ads.forEach { l.onEventReceived(this, AdEvent(AdEvent.Type.State.Initialized, it)) }
        l.onEventReceived(this, AdEvent(AdEvent.Type.State.ReadyForPlay))
    }
}
