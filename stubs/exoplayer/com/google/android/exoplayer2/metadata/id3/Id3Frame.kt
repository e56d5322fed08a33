// Stand-in for ExoPlayer's API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2.metadata.id3

import com.google.android.exoplayer2.metadata.Metadata

/**
 * These frames compare by identity, unlike ExoPlayer's, whose equals and hashCode compare fields.
 */
abstract class Id3Frame(val id: String) : Metadata.Entry

class ApicFrame(val mimeType: String, val description: String?, val pictureType: Int, val pictureData: ByteArray) :
    Id3Frame("APIC")

class CommentFrame(val language: String, val description: String, val text: String) : Id3Frame("COMM")

class GeobFrame(val mimeType: String, val filename: String, val description: String, val data: ByteArray) :
    Id3Frame("GEOB")

class PrivFrame(val owner: String, val privateData: ByteArray) : Id3Frame("PRIV")

class TextInformationFrame(id: String, val description: String?, val value: String) : Id3Frame(id)

class UrlLinkFrame(id: String, val description: String?, val url: String) : Id3Frame(id)
