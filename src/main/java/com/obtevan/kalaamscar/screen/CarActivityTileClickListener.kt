/*
 * Clicking a tile posts {"action":"tile","value":value} to /cmd through the ScreenService, then
 * closes the tiles panel.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import org.json.JSONObject

internal class CarActivityTileClickListener(
    val service: ScreenService,
    val value: Int,
    val activity: CarActivity
): View.OnClickListener {
    override fun onClick(view: View?) {
        service.send("/cmd",
            JSONObject().put("action", "tile").put("value", value), 20_000,
            CarActivityLambda(activity, 15)  // the phone's note, or the error, as a toast
        )
        // The panel is hidden immediately, so the pending auto-hide run is cancelled.
        activity.handler.removeCallbacks(activity.hideTiles)
        activity.tilesPanel.visibility = View.GONE
    }
}
