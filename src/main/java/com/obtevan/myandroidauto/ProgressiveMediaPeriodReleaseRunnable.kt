package com.obtevan.myandroidauto

import androidx.media3.exoplayer.source.ProgressiveMediaPeriod
import androidx.media3.extractor.Extractor

internal class ProgressiveMediaPeriodReleaseRunnable(
    private val period: ProgressiveMediaPeriod
) : Runnable {
    override fun run() {
        period.run {
            for (sampleQueue in sampleQueues) {
                sampleQueue.reset(/* release= */ true)
                // Releases the DRM session through this queue's dispatcher, then drops the session
                // and format so none stay attached to the queue.
                sampleQueue.currentDrmSession?.run {
                    release(sampleQueue.drmEventDispatcher)
                    sampleQueue.currentDrmSession = null
                    sampleQueue.downstreamFormat = null
                }
            }
            progressiveMediaExtractor.run {
                // The head is released only when present; the tail is cleared either way, so both
                // ends end up null.
                holderHead?.let {
                    (it as Extractor).release()
                    holderHead = null
                }
                holderTail = null
            }
        }
    }
}
