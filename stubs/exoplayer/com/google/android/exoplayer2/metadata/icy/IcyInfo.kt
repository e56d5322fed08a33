// Stand-in for ExoPlayer's API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2.metadata.icy

import com.google.android.exoplayer2.metadata.Metadata

class IcyInfo(val title: String?, val url: String?) : Metadata.Entry
