/*
 * Sends volume from a seek bar to the service. Each user step updates the percent label, stamps
 * localVolumeAt and calls setVolume with false. Releasing the thumb resends the final progress
 * with true.
 */
package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import android.widget.SeekBar

class VolumeSeekListener(private val activity: CarActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
        if (!fromUser) return
        activity.volumeText.text = activity.getString(R.string.percent, value)
        // elapsedRealtime is used, so this timestamp is not affected by wall-clock changes.
        activity.localVolumeAt = SystemClock.elapsedRealtime()
        activity.service?.setVolume(value, false)
        activity.keepVolumeShown()
    }

    override fun onStartTrackingTouch(bar: SeekBar) {
        activity.volumeDragging = true
    }

    override fun onStopTrackingTouch(bar: SeekBar) {
        activity.volumeDragging = false
        activity.service?.setVolume(bar.progress, true)
        activity.keepVolumeShown()
    }
}
