/*
 * Copies two Media3 analytics events into Compose state: the name of the video decoder once it is
 * initialized, and the bandwidth estimate converted to kilobits per second.
 */
package com.example.iptvplayer

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.analytics.AnalyticsListener

class PlayerScreenAnalyticsListener internal constructor(private val bitrateKbps: MutableState<Long>, private val decoder: MutableState<String?>) : AnalyticsListener {
    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) { decoder.value = decoderName }
    /**
     * Estimates of zero or less are skipped, so the last good reading stays on screen. Integer
     * division drops the remainder, so 2,499,999 bps is shown as 2499 kbps.
     */
    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) { if (bitrateEstimate > 0) bitrateKbps.value = bitrateEstimate / 1000 }
}
