package com.obtevan.kalaamscar.screen

import android.widget.ImageView

/** Kinds 0 and 1 remove the overlay; any other kind first fades [top] out, then removes it. */
internal class ApplyLayoutFade(
    private val activity: CarActivity,
    private val top: ImageView,
    private val kind: Int = 2,
) : () -> Unit {
    override fun invoke() {
        // The fade for other kinds ends with kind 1, so there is at most one extra tween before
        // removal.
        when (kind) {
            1 -> activity.removeOverlay(top)
            0 -> activity.removeOverlay(top)
            else -> {
                val tween = top.tween()
                tween.alpha(0f)
                tween.setDuration(150)
                tween.end = ApplyLayoutFade(activity, top, 1)
                tween.start()
            }
        }
    }
}
