package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.FrameLayout

/** End of the start screen's fade-out: drop the show's [layout] from [fading], hide it, end the closing. */
internal class CloseStartEnd(
    private val fading: FrameLayout,
    private val layout: FrameLayout,
    private val activity: CarActivity,
    kind: Int, // 2: the start screen's close, the only kind
) : () -> Unit {
    override fun invoke() {
        fading.removeView(layout)
        fading.visibility = View.GONE
        activity.startClosing = false
    }
}
