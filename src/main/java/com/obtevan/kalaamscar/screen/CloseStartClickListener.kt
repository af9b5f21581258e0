package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.FrameLayout

/**
 * Closing the start screen: stop the photo show, hide the link dot, render the panes again
 * and fade the start view out.
 */
internal class CloseStartClickListener(
    private val activity: CarActivity,
    private val show: PhotoShow,
    private val fadingLayout: FrameLayout,
    private val layout: FrameLayout
) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.handler.removeCallbacks(activity.closeStartClock)
        activity.startDot.hide()
        show.stop()
        // A self-close leaves this null; otherwise it takes the service's layout, default "both",
        // or empty when not connected.
        activity.bothSince = if (activity.closingByItself) null else activity.service?.takeIf { it.connected }?.state?.optString(
            "layout",
            "both"
        ) ?: ""
        // Reset at once so the next close counts as manual unless flagged again.
        activity.closingByItself = false
        activity.startBar(false)
        activity.startClosing = true
        activity.render()
        activity.applyPanes()
        // A running fade is cancelled first so two tweens never drive alpha together.
        fadingLayout.cancelTween()
        val tween = fadingLayout.tween()
        tween.alpha(0f)
        tween.setDuration(900L)
        tween.end = CloseStartEnd(fadingLayout, layout, activity, 2)
        tween.start()
    }
}
