/*
 * Handles the music seek bar: while the user drags, the position label shows the dragged value
 * through CarActivity.clock, and the activity's seeking flag stays raised.
 */
package com.obtevan.kalaamscar.screen

import android.widget.SeekBar
import com.obtevan.myandroidauto.nav.SeekAction

internal class MusicSeekListener(
    private val views: MusicViews,
    private val activity: CarActivity,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
        if (fromUser) views.position.text = CarActivity.clock(value.toLong())
    }

    override fun onStartTrackingTouch(bar: SeekBar) {
        activity.seeking = true
    }

    override fun onStopTrackingTouch(bar: SeekBar) {
        activity.seeking = false
        // The seek goes to the service only on release, after seeking is cleared.
        activity.service?.music("seek", SeekAction(2, bar))
    }
}
