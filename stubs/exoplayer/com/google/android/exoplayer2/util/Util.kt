// Stand-in for ExoPlayer's API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2.util

import android.net.Uri

object Util {
    const val TYPE_DASH = 0
    const val TYPE_SS = 1
    const val TYPE_HLS = 2
    const val TYPE_OTHER = 3

    /** Tells the stream type by the ending of the uri's path, ignoring case. */
    @JvmStatic
    fun inferContentType(uri: Uri): Int {
        val path = uri.path?.lowercase() ?: return TYPE_OTHER
        return when {
            path.endsWith(".mpd") -> TYPE_DASH
            path.endsWith(".m3u8") -> TYPE_HLS
            // ExoPlayer also maps .isml and format-suffixed manifest endings to smooth streaming,
            // but this stub gives other for them.
            path.endsWith(".ism") || path.endsWith(".ism/manifest") -> TYPE_SS
            else -> TYPE_OTHER
        }
    }
}
