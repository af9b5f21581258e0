/*
 * Runs on the activity's handler and reposts itself after every pass, so nothing inside run stops
 * it.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import androidx.core.view.isVisible

/** Refreshes progress, the waiting status and the cycle layout every 500 ms. */
class StatusTicker(private val activity: CarActivity) : Runnable {
    override fun run() {
        activity.showProgress()
        val svc = activity.service
        // The waiting status updates only while there is no connected service and the start clock
        // is visible.
        if (svc?.connected != true && activity.findViewById<View>(R.id.startClock).isVisible) {
            activity.waitingStatus()
        }
        activity.service?.state?.let { state ->
            if (state.optString("layout") == "cycle" && activity.bothSince == null)
                activity.applyLayout(activity.cycleLayout(state))
        }
        activity.handler.postDelayed(this, 500)
    }
}
