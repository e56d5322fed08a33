// Stand-in for ExoPlayer's API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2.audio

interface AudioListener {
    fun onVolumeChanged(volume: Float) {}
}
