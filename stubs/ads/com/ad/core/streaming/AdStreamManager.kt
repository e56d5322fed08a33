// Stand-in for the ad SDK's streaming contract and settings; plain.
package com.ad.core.streaming

import android.net.Uri
import com.ad.core.adBaseManager.AdBaseManager
import com.ad.core.adBaseManager.AdPlayer

interface AdStreamManager {
    fun addListener(listener: Listener)
    fun play(url: String)
    fun stop()

    interface Listener {
        fun willStartPlayingUrl(adStreamManager: AdStreamManager, url: Uri)
        fun didFinishPlayingUrl(adStreamManager: AdStreamManager, url: Uri)
        fun didPausePlayingUrl(adStreamManager: AdStreamManager, url: Uri)
        fun didResumePlayingUrl(adStreamManager: AdStreamManager, url: Uri)
        fun adBreakStarted(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager)
        fun adBreakEnded(adStreamManager: AdStreamManager, adBaseManager: AdBaseManager)
        fun onError(adStreamManager: AdStreamManager, error: Error)
        fun onMetadataChanged(adStreamManager: AdStreamManager, metadataItem: AdPlayer.MetadataItem)
    }
}

class AdManagerStreamingSettings private constructor(val adPlayerInstance: AdPlayer?) {
    class Builder {
        private var player: AdPlayer? = null
        fun adPlayerInstance(player: AdPlayer) = apply { this.player = player }
        fun build() = AdManagerStreamingSettings(player)
    }
}
