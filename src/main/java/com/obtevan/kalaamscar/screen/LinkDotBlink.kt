package com.obtevan.kalaamscar.screen

import android.view.View

/** Blinks the dot every 500 ms while it is visible and not linked. */
internal class LinkDotBlink(
    private val dot: LinkDot,
    private val activity: CarActivity,
) : Runnable {
    override fun run() {
        // Rescheduling stops once linked becomes true or null, or the dot is hidden.
        if (dot.linked != false || dot.view.visibility != View.VISIBLE) return
        dot.view.alpha = if (dot.view.alpha > 0.5f) 0.15f else 1f
        activity.handler.postDelayed(this, 500)
    }
}
