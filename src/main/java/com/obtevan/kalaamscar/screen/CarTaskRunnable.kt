/*
 * Runs one of twelve deferred jobs on the activity, chosen by classId: values 0 to 10 each have
 * their own branch, and any other value places the mirror button. Most branches check their guard,
 * such as a visible view, a connected service or a set flag, and then call back into CarActivity.
 * No state is kept here beyond the two constructor values.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.view.View

/**
 * Deferred jobs for the activity; [classId] picks which one runs.
 */
internal class CarTaskRunnable(
    private val activity: CarActivity,
    private val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                // The top row is only re-centred while thinBar is set.
                if (activity.thinBar) activity.centreTopRow()
            }

            1 -> {
                // The key is blanked even when rendering is skipped, which happens when there is
                // no service or state or showObd is false; renderObd gets null when the state has
                // no "obd" object.
                activity.obdTilesKey = ""
                val st = activity.service?.state
                if (st != null && activity.showObd) activity.renderObd(st.optJSONObject("obd"))
            }

            2 -> {
                activity.tilesPanel.visibility = View.GONE
            }

            3 -> {
                activity.volumePanel.visibility = View.GONE
            }

            4 -> {
                activity.showMirrorBar(false)
            }

            5 -> {
                activity.layoutMenu?.dismiss()
            }

            6 -> {
                // The start screen is closed only while its clock is showing and the service is
                // connected.
                if (activity.findViewById<View>(R.id.startClock).visibility == View.VISIBLE &&
                    activity.service?.connected == true
                ) {
                    // The flag must be set before performClick, because CloseStartClickListener
                    // reads it to set bothSince to null and then clears it.
                    activity.closingByItself = true
                    activity.findViewById<View>(R.id.startClose).performClick()
                }
            }

            7 -> {
                activity.fadeClockButtons()
            }

            8 -> {
                if (activity.mileageView.visibility == View.VISIBLE) activity.sizeMileage()
            }

            9 -> {
                activity.fitMirror()
            }

            10 -> {
                activity.obdTilesKey = ""
                activity.render()
            }

            else -> {
                // Place the mirror button at its saved relative spot, or near the bottom-right corner.
                val den = activity.resources.displayMetrics.density
                val pw = activity.mirrorPane.width
                val ph = activity.mirrorPane.height
                // A zero width or height means the pane has not been laid out yet, so nothing is
                // moved.
                if (pw != 0 && ph != 0) {
                    val ms = activity.mirrorItemSize
                    // The default of -1 marks a missing value, since saved positions are fractions
                    // of the pane size.
                    val savedX = activity.getSharedPreferences("link", Context.MODE_PRIVATE).getFloat("fabX", -1f)
                    val savedY = activity.getSharedPreferences("link", Context.MODE_PRIVATE).getFloat("fabY", -1f)
                    // Example: with nothing saved, pw 1000, ms 100 and density 2 give 1000 - 100 -
                    // 40 = 860; a saved 0.5 gives 500.
                    val fx = if (savedX < 0) pw - ms - (20 * den).toInt() else (savedX * pw).toInt()
                    val fy = if (savedY < 0) ph - ms - (20 * den).toInt() else (savedY * ph).toInt()
                    activity.moveMirrorFab(fx, fy)
                }
            }
        }
    }
}
