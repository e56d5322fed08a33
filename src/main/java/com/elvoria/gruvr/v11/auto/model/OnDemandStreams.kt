/*
 * JSON shape of the on-demand response: a list of streams, each with optional items and authors.
 * Property names match the JSON keys, and the nullable fields are those the feed may leave out.
 */
package com.elvoria.gruvr.v11.auto.model

data class OnDemandStreams(
        val streams: List<OnDemandStream>
)

data class OnDemandStream(
        val id: String,
        val icon: String,
        val menu_name: String?,
        val menu_subtitle: String?,
        val np_name: String?,
        val android_url: String?,
        val items: List<OnDemandStreamItem>?
)

data class OnDemandStreamItem(
        val guid: String,
        val title: String?,
        val media_url: String?,
        val authors: List<Author>?
)

data class Author(
        val name: String?
)
