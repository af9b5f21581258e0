/*
 * Re-arms the activity's hideTiles callback on every scroll change, so it runs only once scrolling
 * pauses.
 */
package com.obtevan.kalaamscar.screen

import android.view.View

internal class CarActivityScrollListener(
    val activity: CarActivity
): View.OnScrollChangeListener {
    override fun onScrollChange(view: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Scrolling restarts the panel's auto-hide timer.
        val handler = activity.handler
        val hideTiles = activity.hideTiles
        // Dropping the pending run first stops scroll events from stacking callbacks.
        handler.removeCallbacks(hideTiles)
        handler.postDelayed(hideTiles, 20_000)
    }
}
