// Stand-in for the ad SDK's asset cache; plain: nothing is downloaded or stored on disk.
package com.ad.core.cache

import com.google.android.exoplayer2.upstream.DataSource
import java.util.concurrent.ConcurrentHashMap

object CacheManager {
    private val assets = ConcurrentHashMap.newKeySet<String>()

    /** No cache sits in front of the given factory: it is handed back as it is. */
    fun getCacheDataSourceFactory(factory: DataSource.Factory): DataSource.Factory = factory

    fun addAssetToCache(url: String, listener: Listener) {
        assets.add(url)
        listener.onDownloadStarted(url)
        listener.onDownloadCompleted(url)
    }

    fun removeAssetFromCache(url: String) {
        assets.remove(url)
    }

    fun cancelDownload(url: String) {
        assets.remove(url)
    }

    fun cancelAllDownloads() {
        assets.clear()
    }

    interface Listener {
        fun onDownloadStarted(assetUri: String)
        fun onDownloadCompleted(assetUri: String)
        fun onDownloadFailed(assetUri: String, error: Error)
    }
}
