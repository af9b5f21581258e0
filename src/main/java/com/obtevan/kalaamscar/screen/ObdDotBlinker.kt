package com.obtevan.kalaamscar.screen

import androidx.core.view.isVisible

/** Blinks the OBD dot while blinking is on and the dot is visible, otherwise shows it solid. */
class ObdDotBlinker(private val activity: CarActivity) : Runnable {
    override fun run() {
        // Stops rescheduling and leaves the dot opaque once blinking is off or the dot is hidden.
        if (!activity.obdDotBlinks || !activity.obdDot.isVisible) {
            activity.obdDot.alpha = 1f
            return
        }
        // Alternates alpha between 1 and 0.25 every 500 ms.
        activity.obdDot.alpha = if (activity.obdDot.alpha > 0.5f) 0.25f else 1f
        activity.handler.postDelayed(this, 500)
    }
}
