// Stand-in for ExoPlayer's API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2.ext.mediasession

import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player

/** Hands session commands to the player and preparer, and mirrors the player's state into the session. */
class MediaSessionConnector(val mediaSession: MediaSessionCompat) {
    interface PlaybackPreparer {
        fun onCommand(
            player: Player,
            controlDispatcher: ControlDispatcher,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?
        ): Boolean
        fun getSupportedPrepareActions(): Long
        fun onPrepare(playWhenReady: Boolean)
        fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle)
        fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle)
        fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle)
    }

    private val controlDispatcher: ControlDispatcher = DefaultControlDispatcher()
    private var player: Player? = null
    private var preparer: PlaybackPreparer? = null

    private val playerListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = updatePlaybackState()
    }

    init {
        mediaSession.setCallback(SessionCallback())
    }

    fun setPlayer(player: Player?) {
        this.player?.removeListener(playerListener)
        this.player = player
        player?.addListener(playerListener)
        updatePlaybackState()
    }

    fun setPlaybackPreparer(preparer: PlaybackPreparer?) {
        this.preparer = preparer
        if (player != null) updatePlaybackState()
    }

    private fun updatePlaybackState() {
        val player = player
        val state = when (player?.playbackState) {
            // Buffering is always reported as buffering here, whereas ExoPlayer's connector
            // reports paused while play-when-ready is off.
            Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            Player.STATE_READY ->
                if (player.playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_NONE
        }
        val actions = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP or
            (preparer?.getSupportedPrepareActions() ?: 0L)
        // Speed is fixed at 1 here, whereas ExoPlayer's connector takes it from the player's
        // playback parameters.
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(state, player?.currentPosition ?: 0L, 1f)
                .setActions(actions)
                .build()
        )
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPrepare() {
            preparer?.onPrepare(false)
        }

        /**
         * Playing from the ended state does not seek back to the start here, unlike ExoPlayer's
         * connector.
         */
        override fun onPlay() {
            val player = player ?: return
            if (player.playbackState == Player.STATE_IDLE) preparer?.onPrepare(true)
            controlDispatcher.dispatchSetPlayWhenReady(player, true)
        }

        override fun onPause() {
            player?.let { controlDispatcher.dispatchSetPlayWhenReady(it, false) }
        }

        override fun onStop() {
            player?.let { controlDispatcher.dispatchStop(it, true) }
        }

        /**
         * These dispatch whether or not the preparer lists the action among its supported ones,
         * which ExoPlayer's connector checks first.
         */
        override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) = fromMediaId(mediaId, false, extras)
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) = fromMediaId(mediaId, true, extras)
        override fun onPrepareFromSearch(query: String?, extras: Bundle?) = fromSearch(query, false, extras)
        override fun onPlayFromSearch(query: String?, extras: Bundle?) = fromSearch(query, true, extras)
        override fun onPrepareFromUri(uri: Uri?, extras: Bundle?) = fromUri(uri, false, extras)
        override fun onPlayFromUri(uri: Uri?, extras: Bundle?) = fromUri(uri, true, extras)

        override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            val player = player ?: return
            preparer?.onCommand(player, controlDispatcher, command ?: return, extras, cb)
        }

        private fun fromMediaId(mediaId: String?, play: Boolean, extras: Bundle?) {
            preparer?.onPrepareFromMediaId(mediaId ?: return, play, extras ?: Bundle())
        }

        private fun fromSearch(query: String?, play: Boolean, extras: Bundle?) {
            preparer?.onPrepareFromSearch(query ?: "", play, extras ?: Bundle())
        }

        private fun fromUri(uri: Uri?, play: Boolean, extras: Bundle?) {
            preparer?.onPrepareFromUri(uri ?: return, play, extras ?: Bundle())
        }
    }
}
