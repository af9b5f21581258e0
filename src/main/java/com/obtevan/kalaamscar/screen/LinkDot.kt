/*
 * Keeps the last shown state in linked, where null means hidden or never shown. Only a change of
 * state redraws the dot. A redraw cancels any pending blink and restores full alpha, then posts
 * the blink again when not linked.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView

/** A status dot: green while linked, yellow and blinking via [blink] while not. */
internal class LinkDot(
    private val activity: CarActivity,
    val view: View,
) {
    var linked: Boolean? = null
    val blink = LinkDotBlink(this, activity)

    fun hide() {
        view.visibility = View.GONE
        activity.handler.removeCallbacks(blink)
        // Clearing the state makes the next show redraw, whatever its value.
        linked = null
    }

    fun show(isLinked: Boolean) {
        view.visibility = View.VISIBLE
        // Repeating the same state leaves a running blink untouched.
        if (linked == isLinked) return
        linked = isLinked
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (isLinked) 0xFF00E676.toInt() else 0xFFFFD600.toInt())
        }
        (view as? ImageView)?.setColorFilter(0xFF000000.toInt())
        activity.handler.removeCallbacks(blink)
        view.alpha = 1f
        if (!isLinked) activity.handler.postDelayed(blink, 500)
    }
}
