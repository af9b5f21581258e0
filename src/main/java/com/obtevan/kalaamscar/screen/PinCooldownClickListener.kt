/*
 * Dialog button handler that sets pinTriedAt to one minute past now on the elapsedRealtime clock,
 * which keeps counting through deep sleep.
 */
package com.obtevan.kalaamscar.screen

import android.content.DialogInterface
import android.os.SystemClock

/**
 * Moves [CarActivity.pinTriedAt] one minute into the future.
 */
internal class PinCooldownClickListener(private val activity: CarActivity) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, which: Int) {
        activity.pinTriedAt = SystemClock.elapsedRealtime() + 60_000
    }
}
