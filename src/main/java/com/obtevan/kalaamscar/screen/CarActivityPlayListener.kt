/*
 * A click listener whose classId picks between applying a layout locally and reporting it to the
 * service, or asking the service to play the item with this id.
 */
package com.obtevan.kalaamscar.screen

import android.view.View

import org.json.JSONObject

class CarActivityPlayListener(
	private val activity: CarActivity,
	private val value: String,
	private val classId: Int
) : View.OnClickListener {
	override fun onClick(v: View?) {
		when (this.classId) {
			0 -> {
				// The layout is applied on screen before the service is told, so the change shows
				// without waiting for a reply.
				this.activity.applyLayout(value)
				activity.service?.send("/layout", JSONObject().put("layout", value))
			}
			else -> {
				activity.service?.send(
					"/cmd",
					JSONObject().put("action", "play").put("id", value),
					20000,
					CarActivityLambda(activity, 15)
				)
				// The tiles panel closes at once, without waiting for the play reply.
				activity.handler.removeCallbacks(activity.hideTiles)
				activity.tilesPanel.visibility = View.GONE
			}
		}
	}
}
