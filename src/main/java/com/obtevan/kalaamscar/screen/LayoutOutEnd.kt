package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import kotlin.jvm.internal.Ref

/** End of the expansion into [layout]: free the overlays, reset the pivot, log the cycle. */
internal class LayoutOutEnd(
    private val activity: CarActivity,
    private val top: ImageView?,
    private val under: ImageView?,
    private val root: View,
    private val layout: String,
    private val snapMs: Long,
    private val snap2Ms: Long,
    private val tw: Ref.ObjectRef<Tween>,
    private val began: Long,
) : () -> Unit {
    override fun invoke() {
        activity.removeOverlay(top)
        activity.removeOverlay(under)
        if (top == null) {
            // Without a picture the root itself was scaled from 0,0; put its pivot back at the centre.
            root.pivotX = root.width / 2f
            root.pivotY = root.height / 2f
        }
        // Whether a picture was taken, told apart by top being present.
        val picture = if (top != null) "ok" else "none"
        // tw is set before the tween starts.
        val frames = (tw.element ?: throw UninitializedPropertyAccessException("lateinit property tw has not been initialized")).frames
        // began is the tween's start time, so this measures the expansion alone, not the pictures.
        val fadeMs = SystemClock.uptimeMillis() - began
        val width = root.width
        val height = root.height
        activity.cycleLog(
            "out to $layout: pictures $picture ${snapMs}+${snap2Ms} ms, " +
                "$frames frames in $fadeMs ms, screen ${width}x$height",
        )
    }
}
