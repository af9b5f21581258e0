/*
 * Plays the return to the card for the layout named previous, after finding that card's rectangle.
 * Without a picture, root fades in. Without a card, the picture fades out and is removed.
 * Otherwise the picture shrinks onto the card, and ApplyLayoutFade then fades and removes it.
 * Every path logs snapMs.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.RectF
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

/** Shrinks the picture back onto the card for [previous] and fades it out; without a picture, fades [root] in. */
internal class ApplyLayoutBack(
    private val activity: CarActivity,
    private val previous: String,
    private val top: ImageView?,
    private val root: View,
    private val snapMs: Long,
) : () -> Unit {
    override fun invoke() {
        val target: RectF? = activity.dashCardFor(previous)
        if (top == null) {
            // Nothing to shrink without a picture — fade the root back in.
            val tween = root.tween()
            tween.alpha(1f)
            tween.setDuration(600)
            tween.end = null
            tween.start()
            activity.cycleLog("back from $previous: no picture ($snapMs ms), faded")
            return
        }
        activity.cycleLog(
            "back from $previous: picture $snapMs ms, " +
                "card ${if (target != null) "found" else "missing"}",
        )
        if (target == null) {
            val tween = top.tween()
            tween.alpha(0f)
            tween.setDuration(600)
            // Kind 0 removes the overlay at once, with no second fade.
            tween.end = ApplyLayoutFade(activity, top, 0)
            tween.start()
            return
        }
        // With the pivot at the top-left corner, scaling keeps that corner fixed, so translating
        // by the card's left and top lands the picture on the card.
        top.pivotX = 0f
        top.pivotY = 0f
        val tween = top.tween()
        // For example, a 400-px-wide card over a 1600-px root gives scaleX 0.25.
        tween.scaleX(target.width() / root.width)
        tween.scaleY(target.height() / root.height)
        tween.translationX(target.left)
        tween.translationY(target.top)
        tween.setDuration(800)
        tween.interpolator = AccelerateDecelerateInterpolator()
        tween.end = ApplyLayoutFade(activity, top)
        tween.start()
    }
}
