package com.obtevan.kalaamscar.screen

import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import kotlin.jvm.internal.Ref

/** Captures the picture over [root], then expands it from [fromCard] into the full view. */
internal class ApplyLayoutStart(
    private val under: ImageView?,
    private val activity: CarActivity,
    private val root: View,
    private val fromCard: RectF,
    private val layout: String,
    private val snapMs: Long,
) : () -> Unit {
    override fun invoke() {
        val snapStart = SystemClock.uptimeMillis()
        // A picture is taken only when an under overlay exists; otherwise top stays null.
        val top = under?.let { activity.snapshotOver(root) }
        val snapMs2 = SystemClock.uptimeMillis() - snapStart
        // Without a picture, the under overlay is dropped and root itself is animated.
        val fade = top ?: run { activity.removeOverlay(under); root }

        // Place the view over the card, then expand it to full size.
        fade.pivotX = 0f
        fade.pivotY = 0f
        // Starts at card size: a 400-wide card over a 1600-wide root starts at 0.25.
        fade.scaleX = fromCard.width() / root.width
        fade.scaleY = fromCard.height() / root.height
        fade.translationX = fromCard.left
        fade.translationY = fromCard.top

        val applyStart = SystemClock.uptimeMillis()
        val twRef = Ref.ObjectRef<Tween>()
        val apply = fade.tween()
        apply.scaleX(1f)
        apply.scaleY(1f)
        apply.translationX(0f)
        apply.translationY(0f)
        apply.setDuration(800)
        apply.interpolator = DecelerateInterpolator()
        apply.end = LayoutOutEnd(
            activity, top, under, root, layout,
            snapMs, snapMs2, twRef, applyStart,
        )
        // Set before start, so LayoutOutEnd finds it even when the tween ends at once.
        twRef.element = apply
        apply.start()
    }
}
