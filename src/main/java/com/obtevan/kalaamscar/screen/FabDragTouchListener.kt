package com.obtevan.kalaamscar.screen

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

/** Drags the mirror FAB around and persists its position, as fractions of
 *  the mirror pane, in the "link" prefs. A tap (no real movement) falls
 *  through to the view's click handler. */
class FabDragTouchListener(private val activity: CarActivity) : View.OnTouchListener {
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0
    private var dragging = false

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        val lp = v.layoutParams as FrameLayout.LayoutParams
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX; downY = e.rawY
                startX = lp.leftMargin; startY = lp.topMargin
                dragging = false
                // Fully opaque while touched; 0.45 is the resting alpha.
                v.alpha = 1f
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - downX
                val dy = e.rawY - downY
                // A tap becomes a drag only once the summed |dx|+|dy| passes 12dp; at density 2
                // that is 24px, so a 10px by 10px wobble (20px) still counts as a tap.
                if (!dragging && (abs(dx) + abs(dy)) > 12 * activity.resources.displayMetrics.density) {
                    dragging = true
                    // Hide the mirror bar while the FAB is being dragged.
                    activity.showMirrorBar(false)
                }
                // Raw screen coordinates are used so the reference point does not shift as the
                // view itself moves; the new margins are the margins captured at ACTION_DOWN plus
                // the finger's travel.
                if (dragging) activity.moveMirrorFab(startX + dx.toInt(), startY + dy.toInt())
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Without a drag, UP is treated as a tap and forwarded to the click handler,
                // because this listener consumes every event.
                if (dragging) {
                    // Saved as fractions of the pane so the position survives a pane resize, e.g.
                    // leftMargin 300 in a 1200px pane stores 0.25. coerceAtLeast(1) avoids
                    // dividing by zero before layout, and the raw margin is stored in that case.
                    activity.getSharedPreferences("link", Context.MODE_PRIVATE).edit()
                        .putFloat("fabX",
                            lp.leftMargin.toFloat() / activity.mirrorPane.width.coerceAtLeast(1))
                        .putFloat("fabY",
                            lp.topMargin.toFloat() / activity.mirrorPane.height.coerceAtLeast(1))
                        .apply()
                    // Fade back to the resting alpha.
                    v.animate().alpha(0.45f).setDuration(300).start()
                } else v.performClick()
                return true
            }
            // A cancelled drag saves no position and leaves the FAB at full alpha; the dragging
            // flag is only reset by the next ACTION_DOWN.
            MotionEvent.ACTION_CANCEL -> if (!dragging) v.alpha = 0.45f
        }
        return true
    }
}
