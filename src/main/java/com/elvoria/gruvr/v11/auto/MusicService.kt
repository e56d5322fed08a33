/*
 * onCreate wires a session, an ExoPlayer, the ApiSource loaded on an IO coroutine, and a connector
 * whose playback preparer receives all of them. Browsing waits on the source: onLoadChildren
 * answers at once when loading has ended, else detaches and answers from the whenReady callback.
 * ICY metadata from the player goes into icyData, which the preparer also holds. onDestroy
 * releases the session and player and cancels the scope, which stops a load still running.
 */
package com.elvoria.gruvr.v11.auto

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import com.elvoria.gruvr.v11.MainApplication
import com.elvoria.gruvr.v11.auto.model.ApiRequest
import com.elvoria.gruvr.v11.auto.model.IcyData
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The media browser service that Android Auto binds: it browses the station's catalogue and plays
 * it through the session.
 */
class MusicService : MediaBrowserServiceCompat() {

    /**
     * With a SupervisorJob a failing child coroutine does not cancel the scope's other coroutines;
     * work runs on the IO pool.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    internal val icyData = IcyData()
    internal lateinit var mediaSession: MediaSessionCompat
    internal lateinit var player: SimpleExoPlayer
    internal lateinit var source: ApiSource

    override fun onCreate() {
        super.onCreate()

        mediaSession = MediaSessionCompat(this, "MusicService").apply { isActive = true }
        // Browsers receive this token when they connect, so it is set here in onCreate before any
        // client can bind.
        sessionToken = mediaSession.sessionToken

        player = ExoPlayerFactory.newSimpleInstance(this)
        // A metadata batch may hold several entries; only IcyInfo entries are kept, and the last
        // one in the batch is what icyData ends up with.
        player.addMetadataOutput { metadata ->
            for (i in 0 until metadata.length()) {
                (metadata[i] as? IcyInfo)?.let { icyData.data = it }
            }
        }

        source = ApiSource(this)
        // The load runs in the background, so onCreate returns before the catalogue is ready and
        // early browse requests are held by whenReady.
        serviceScope.launch { source.load() }

        val mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector.setPlayer(player)
        mediaSessionConnector.setPlaybackPreparer(
            PlaybackPreparer(application as MainApplication, source, player,
                DefaultDataSourceFactory(this, "gruvr"), icyData, mediaSession) { _, _ ->
                // The live item changed: browsers reload the live root's children.
                notifyChildrenChanged("//${ApiRequest.NowPlayingApi.root}")
            })
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        BrowserRoot(BROWSABLE_ROOT, null)

    /**
     * The root lists the two root items; any other media ID lists the entries directly under it.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaItem>>) {
        val resultsSent = source.whenReady {
            val children = if (parentId == BROWSABLE_ROOT) {
                // The root shows one item per api; with the default catalogue these are titled
                // Live and On Demand.
                source.apis.map { it.getRootItem(this) }
            } else {
                source.filter {
                    // A child matches when its ID minus the last segment equals the parent: for
                    // parent //__ONDEMAND__/7 the item //__ONDEMAND__/7/ab matches, while
                    // //__ONDEMAND__/7 itself belongs to //__ONDEMAND__.
                    it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).substringBeforeLast('/') == parentId
                }
            }
            result.sendResult(children.map {
                // getLong returns 0 for a missing key, so an item without UAMP_FLAGS is neither
                // browsable nor playable.
                MediaItem(it.description, it.getLong(UAMP_FLAGS).toInt())
            }.toMutableList())
        }
        // Detaching tells the browser service that the answer will be sent later from the
        // whenReady callback; it must happen before this method returns.
        if (!resultsSent) result.detach()
    }

    override fun onDestroy() {
        mediaSession.isActive = false
        mediaSession.release()
        player.release()
        serviceScope.cancel()
        super.onDestroy()
    }

    companion object {
        const val BROWSABLE_ROOT = "/"
        const val UAMP_FLAGS = "com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS"
    }
}
