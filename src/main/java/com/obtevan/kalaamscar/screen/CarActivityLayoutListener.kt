package com.obtevan.kalaamscar.screen

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout

// Layout-change listener for CarActivity; listenerKind selects which handler runs
internal class CarActivityLayoutListener(
    private val activity: CarActivity,
    private val listenerKind: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        // Each listener instance runs only the branch chosen by listenerKind, so one class serves
        // several views.
        when (listenerKind) {
            0 -> {
                val h = activity.content.height
                // A zero height means content has not been laid out yet, so sizing waits for a
                // real pass.
                if (h == 0) return
                // 108 dp in pixels, e.g. 216 at density 2.
                val minH = (108 * activity.resources.displayMetrics.density).toInt()
                val param = activity.musicBar.layoutParams as LinearLayout.LayoutParams
                // With minH 216, h=1000 gives 200<216, so the bar is fixed at 216 px with weight
                // 0; h=1200 gives 240, so height 0 and weight 1 let the weight size it.
                val wantH = if (h / 5 < minH) minH else 0
                val wantWt = if (h / 5 >= minH) 1f else 0f
                // Params are reassigned only on change, because setting layoutParams requests
                // another layout, which fires this listener again.
                if (param.height != wantH || param.weight != wantWt) {
                    param.height = wantH
                    param.weight = wantWt
                    activity.musicBar.layoutParams = param
                }
            }
            1 -> if (bottom - top != oldBottom - oldTop) activity.sizeToolbars(bottom - top)
            2 -> if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                // Any move or resize posts the task so it runs after the current layout pass.
                activity.mileageView.post(CarTaskRunnable(activity, 8))
            }
            3 -> activity.centreTopRow()
            // Only size changes count here; a pure move is ignored.
            4 -> if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                activity.mirrorPane.post(CarTaskRunnable(activity, 9))
            }
            5 -> if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                activity.obdGrid.post(CarTaskRunnable(activity, 10))
            }
            6 -> if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                activity.mirrorPane.post(CarTaskRunnable(activity, 11))
            }
            else -> {
                if (activity.navBar.visibility == View.VISIBLE) {
                    // The map's visible area runs from its top down to the observed view's top
                    // edge.
                    activity.map.renderer.visibleArea = Rect(0, 0, activity.map.width, top)
                    activity.map.invalidate()
                }
            }
        }
    }
}
