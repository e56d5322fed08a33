// Stand-in for the ad service's stream manager and its AFR endpoint config; plain: no ad breaks.
package com.obleno.core.streaming

import android.net.Uri
import com.ad.core.adBaseManager.AdPlayer
import com.ad.core.streaming.AdManagerStreamingSettings
import com.ad.core.streaming.AdStreamManager
import com.obleno.core.adFetcher.OblenoAdRequest
import com.obleno.sdk.OblenoSDK
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

data class AfrConfig(
    val protocol: OblenoAdRequest.HttpProtocol,
    val server: String,
    val path: String,
    val zoneId: String
)

/**
 * Decorates stream URLs from the SDK's AFR config and relays the player's events to its
 * listeners. Ad breaks come only from a real ad server, so adBreakStarted/Ended are never sent.
 */
class OblenoAdStreamManager(settings: AdManagerStreamingSettings) : AdStreamManager, AdPlayer.Listener {
    private val player: AdPlayer? = settings.adPlayerInstance
    private val listeners = CopyOnWriteArrayList<AdStreamManager.Listener>()
    @Volatile private var lastUrl: Uri = Uri.EMPTY
    @Volatile private var playingUrl: Uri? = null
    private val playToken = AtomicInteger()

    init {
        // The player keeps listeners weakly; this manager is the listener, so it lives as long as it.
        player?.addListener(this)
    }

    override fun addListener(listener: AdStreamManager.Listener) {
        listeners.addIfAbsent(listener)
    }

    override fun play(url: String) {
        val decorated = decorate(url)
        val token = playToken.incrementAndGet()
        lastUrl = decorated
        playingUrl = null
        listeners.forEach { it.willStartPlayingUrl(this, decorated) }
        // A listener may have called stop() meanwhile: the player then never gets the URL.
        if (token != playToken.get()) return
        val p = player ?: return
        if (p.enqueueEnabledHint) p.enqueue(decorated.toString(), 0) else p.load(decorated.toString())
        playingUrl = decorated
        p.play()
    }

    override fun stop() {
        playToken.incrementAndGet()
        val url = playingUrl
        playingUrl = null
        player?.reset()
        if (url != null) listeners.forEach { it.didFinishPlayingUrl(this, url) }
    }

    override fun onPause() {
        listeners.forEach { it.didPausePlayingUrl(this, lastUrl) }
    }

    override fun onResume() {
        listeners.forEach { it.didResumePlayingUrl(this, lastUrl) }
    }

    override fun onEnded() {
        playingUrl = null
        listeners.forEach { it.didFinishPlayingUrl(this, lastUrl) }
    }

    override fun onError(error: String) {
        listeners.forEach { it.onError(this, Error(error)) }
    }

    override fun onMetadata(metadataList: List<AdPlayer.MetadataItem>) {
        metadataList.forEach { item -> listeners.forEach { it.onMetadataChanged(this, item) } }
    }

    /** Adds the AFR endpoint and zone as query parameters; with no config the URL is kept as is. */
    private fun decorate(url: String): Uri {
        val uri = Uri.parse(url)
        val config = OblenoSDK.afrConfig ?: return uri
        val endpoint = "${config.protocol.name.lowercase()}://${config.server}/${config.path}"
        return uri.buildUpon()
            .appendQueryParameter("afr", endpoint)
            .appendQueryParameter("zone", config.zoneId)
            .build()
    }
}
