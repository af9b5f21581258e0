package com.obtevan.kalaamscar.screen

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.View
import java.util.WeakHashMap

/** The tween running on each view, so a newer one or [cancelTween] stops it. */
private val running = WeakHashMap<View, Tween>()

/**
 * Animates a view's alpha, scale and translation from their values at [start] to the targets
 * set, then runs [end]. A tween stopped by a newer one or [cancelTween] jumps to its targets and
 * still runs [end], so what its caller waits for is done.
 */
class Tween(private val view: View) {
    private val targets = FloatArray(5) { Float.NaN }
    private var durationMs = 300L
    private var animator: ValueAnimator? = null
    var interpolator: TimeInterpolator? = null
    var end: (() -> Unit)? = null

    /** Frames drawn so far. */
    var frames = 0
        private set

    fun alpha(v: Float) { targets[0] = v }
    fun scaleX(v: Float) { targets[1] = v }
    fun scaleY(v: Float) { targets[2] = v }
    fun translationX(v: Float) { targets[3] = v }
    fun translationY(v: Float) { targets[4] = v }
    fun setDuration(ms: Long) { durationMs = ms }

    fun start() {
        running.remove(view)?.cancel()
        running[view] = this
        val from = floatArrayOf(view.alpha, view.scaleX, view.scaleY, view.translationX, view.translationY)
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            this@Tween.interpolator?.let { interpolator = it }
            addUpdateListener { a ->
                frames++
                val f = a.animatedValue as Float
                for (i in 0 until 5) if (!targets[i].isNaN()) {
                    val v = from[i] + (targets[i] - from[i]) * f
                    when (i) {
                        0 -> view.alpha = v
                        1 -> view.scaleX = v
                        2 -> view.scaleY = v
                        3 -> view.translationX = v
                        else -> view.translationY = v
                    }
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (running[view] === this@Tween) running.remove(view)
                    end?.invoke()
                }
            })
            start()
        }
    }

    internal fun cancel() { animator?.end() }
}

fun View.tween(): Tween = Tween(this)

@JvmName("tweenOf")
fun tween(view: View): Tween = view.tween()

fun View.cancelTween() { running.remove(this)?.cancel() }
