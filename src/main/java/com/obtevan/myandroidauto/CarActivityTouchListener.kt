package com.obtevan.myandroidauto

import android.view.MotionEvent
import android.view.View
import com.obtevan.kalaamscar.screen.CarActivity
import com.obtevan.kalaamscar.screen.CarActivityLambda
import com.obtevan.kalaamscar.screen.ScreenCommandTask
import org.json.JSONArray
import org.json.JSONObject

/**
 * Touch handler for the mirrored area of the car activity: collects the touch points of
 * one gesture and, on release, sends them to the service as a "/mirror/touch" command.
 */
@Suppress("ClickableViewAccessibility")
internal class CarActivityTouchListener(
    private val activity: CarActivity
) : View.OnTouchListener {
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        val vw = v.width.toFloat()
        val vh = v.height.toFloat()
        // Before layout there is nothing to scale against, so the event is consumed and no point
        // is recorded.
        if (vw <= 0f || vh <= 0f) return true
        val c = activity.mirrorTurned
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new gesture always starts from an empty point list.
                activity.touchPoints = JSONArray()
                activity.touchDownAt = e.eventTime
                CarActivity.mirrorTouchAdd(activity, vw, vh, c, e.x, e.y, e.eventTime)
            }

            MotionEvent.ACTION_MOVE -> {
                // Android batches ACTION_MOVE samples into the historical buffer; add them
                // too so a fast drag keeps every sample.
                val history = e.historySize
                for (i in 0 until history) {
                    CarActivity.mirrorTouchAdd(
                        activity, vw, vh, c,
                        e.getHistoricalX(i), e.getHistoricalY(i), e.getHistoricalEventTime(i)
                    )
                }
                CarActivity.mirrorTouchAdd(activity, vw, vh, c, e.x, e.y, e.eventTime)
            }

            MotionEvent.ACTION_UP -> {
                CarActivity.mirrorTouchAdd(activity, vw, vh, c, e.x, e.y, e.eventTime)
                // Null when the gesture was cancelled or a second finger went down, so such a
                // release sends nothing.
                val points = activity.touchPoints
                if (points != null) {
                    // Cleared before sending so a later ACTION_UP cannot resend the same points.
                    activity.touchPoints = null
                    // Without a service the gesture's points are dropped.
                    activity.service?.let { svc ->
                        val json = JSONObject().put("points", points)
                        // The reply's error, if any, shows briefly in the mirror status.
                        svc.commandGen.incrementAndGet()
                        svc.commands.execute(ScreenCommandTask(svc, "/mirror/touch", json, 4000, CarActivityLambda(activity, 9)))
                    }
                }
            }

            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger aborts the gesture; its points are discarded.
                activity.touchPoints = null
            }
        }
        // Always consumes, so the rest of the gesture keeps coming to this listener.
        return true
    }
}
