/*
 * Shows or hides the mirror problem label. Null hides it; otherwise the problem is logged as a
 * warning and shown through R.string.mirror_problem.
 */
package com.obtevan.kalaamscar.screen

import androidx.core.view.isGone

class ShowMirrorStatus(
    private val activity: CarActivity,
    private val service: ScreenService,
) : (String?) -> Unit {
    override fun invoke(problem: String?) {
        if (problem == null) activity.mirrorStatus.isGone = true
        else {
            service.log("warn", "mirror: $problem")
            activity.mirrorStatus.text = activity.getString(R.string.mirror_problem, problem)
            activity.mirrorStatus.isGone = false
        }
    }
}
