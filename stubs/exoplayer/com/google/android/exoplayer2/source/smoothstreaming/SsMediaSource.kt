// Stand-in for ExoPlayer's API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2.source.smoothstreaming

import android.net.Uri
import com.google.android.exoplayer2.source.UriMediaSource
import com.google.android.exoplayer2.upstream.DataSource

class SsMediaSource(uri: Uri, tag: Any?, dataSourceFactory: DataSource.Factory) :
    UriMediaSource(uri, tag, dataSourceFactory) {
    class Factory(dataSourceFactory: DataSource.Factory) :
        UriMediaSource.Factory<SsMediaSource>(dataSourceFactory, ::SsMediaSource)
}
