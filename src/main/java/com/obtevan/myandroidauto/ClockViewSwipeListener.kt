/*
 * Turns gestures on a ClockView into actions: a tap calls performClick, and a long, mostly
 * horizontal fling steps design by one through go.
 */
package com.obtevan.myandroidauto

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

internal class ClockViewSwipeListener(
    private val clockView: ClockView,
) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Claiming the down event keeps GestureDetector delivering the later tap and fling callbacks.
     */
    override fun onDown(e: MotionEvent): Boolean = true

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        clockView.performClick()
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean =
        clockView.run {
            // A null start event gives dx 0, so the fling is rejected.
            val dx = e2.x - (e1?.x ?: e2.x)
            // At density 2 the swipe must cover 100 pixels.
            if (abs(dx) < 50 * resources.displayMetrics.density
                || abs(velocityX) < abs(velocityY)
            ) false else {
                // Swipe direction, flipped when the view is mirrored
                val direction = (if (dx < 0) 1 else -1) *
                        (if (scaleX < 0) -1 else 1)
                go(
                    design + direction,
                    if (direction > 0) 4
                    else 5,
                )
                true
            }
        }
}
