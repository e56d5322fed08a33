// Stand-in for ExoPlayer's API (2.11-era): plain Kotlin, no decoding, no network.
package com.google.android.exoplayer2.analytics

import com.google.android.exoplayer2.source.MediaSourceEventListener.LoadEventInfo
import com.google.android.exoplayer2.source.MediaSourceEventListener.MediaLoadData
import java.io.IOException

interface AnalyticsListener {
    /**
     * It carries only the window index, unlike ExoPlayer's, which also holds the timeline, times
     * and period id.
     */
    class EventTime(val windowIndex: Int)

    fun onLoadStarted(eventTime: EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {}
    fun onLoadCompleted(eventTime: EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {}
    fun onLoadCanceled(eventTime: EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {}
    fun onLoadError(
        eventTime: EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {}
}
