// Stand-in for ExoPlayer's API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2.metadata

class Metadata(vararg entries: Entry) {
    interface Entry

    private val entries: List<Entry> = entries.toList()

    fun length(): Int = entries.size

    operator fun get(index: Int): Entry = entries[index]
}

fun interface MetadataOutput {
    fun onMetadata(metadata: Metadata)
}
