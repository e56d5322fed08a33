// Stand-in for ExoPlayer's API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2.upstream

import android.content.Context

/**
 * It has no open, read or close, all of which ExoPlayer's DataSource defines.
 */
interface DataSource {
    fun interface Factory {
        fun createDataSource(): DataSource
    }
}

class DefaultHttpDataSource(val userAgent: String) : DataSource

class DefaultDataSource(val context: Context, val userAgent: String) : DataSource

class RawResourceDataSource(val context: Context) : DataSource

class DefaultHttpDataSourceFactory(val userAgent: String) : DataSource.Factory {
    override fun createDataSource(): DataSource = DefaultHttpDataSource(userAgent)
}

class DefaultDataSourceFactory(val context: Context, val userAgent: String) : DataSource.Factory {
    override fun createDataSource(): DataSource = DefaultDataSource(context, userAgent)
}
