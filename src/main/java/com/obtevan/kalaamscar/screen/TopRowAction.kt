/*
 * Acts as the top-row button handler, which forwards the tap to leftPlayPause, and also as a
 * getter for the topRow view.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.ImageButton

class TopRowAction(
    private val activity: CarActivity,
) : (ImageButton) -> Unit {
    override fun invoke(view: ImageButton) {
        activity.leftPlayPause.performClick()
        // Restart the layout menu's 6 s auto-close.
        activity.handler.removeCallbacks(activity.closeLayoutMenu)
        activity.handler.postDelayed(activity.closeLayoutMenu, 6_000)
    }

    /**
     * The no-argument form looks the view up again on each call.
     */
    operator fun invoke(): View = activity.findViewById(R.id.topRow)
}
