// Stand-in for ExoPlayer's API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2.metadata.emsg

import com.google.android.exoplayer2.metadata.Metadata

class EventMessage(
    val schemeIdUri: String,
    val value: String,
    val durationMs: Long,
    val id: Long,
    val messageData: ByteArray
) : Metadata.Entry
