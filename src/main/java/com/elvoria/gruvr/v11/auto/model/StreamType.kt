/*
 * Names the two kinds of feed the station API serves: now-playing and on-demand.
 */
package com.elvoria.gruvr.v11.auto.model

enum class StreamType {
    NowPlayingFeed,
    OnDemandStreams
}
