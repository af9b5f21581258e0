package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.obtevan.kalaamscar.screen.R
import kotlin.math.sin

/**
 * Splash overlay: dark radial background, drifting glow blobs, the car image with a
 * ground-glow, motion streaks under it, the "myCarConnect" gradient title + "CAR" subtitle,
 * and a bottom progress bar. Fades out over 450 ms after 2.6 s (or on tap), then removes
 * itself from its parent. Time-based (SystemClock.uptimeMillis) so it never jumps on
 * the first frames.
 */
class SplashView(context: Context) : View(context) {
    companion object {
        /**
         * Volatile, so a write from one thread is seen by reads on any other.
         */
        @Volatile
        var shown = false

        /** Cubic ease-out. */
        private fun ease(t: Float): Float = 1f - (1f - t) * (1f - t) * (1f - t)
    }

    /**
     * Null if decoding fails. The layout then uses a 0.38 height-to-width ratio and skips drawing
     * the bitmap.
     */
    private val car = runCatching {
        BitmapFactory.decodeResource(resources, R.drawable.splash_car)
    }.getOrNull()
    private val subtitle = "Car"
    private val dp = resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        letterSpacing = 0.02f
    }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFC857.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
        letterSpacing = 0.45f
    }
    private val rect = RectF()

    /**
     * 0 means no frame drawn yet. The clock starts at the first onDraw, not at construction.
     */
    private var startedAt = 0L
    /**
     * 0 means not leaving. It is set once, by the first tap-release or by the 2.6 s timeout.
     */
    private var leavingAt = 0L
    private var background: RadialGradient? = null

    init {
        isClickable = true // swallow touches so the host view's taps don't pass through
        // Consuming every event, including ACTION_DOWN, is what makes the later ACTION_UP arrive
        // here.
        setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_UP && leavingAt == 0L) {
                leavingAt = SystemClock.uptimeMillis()
            }
            true
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Centred at 42% height, the same line the car is centred on.
        background = RadialGradient(
            w / 2f, h * 0.42f, maxOf(w, h) * 0.75f,
            intArrayOf(0xFF0E4A44.toInt(), 0xFF082A2C.toInt(), 0xFF04090D.toInt()),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
    }

    /** A soft radial light blob (radial gradient to transparent — no blur filter needed). */
    private fun light(canvas: Canvas, cx: Float, cy: Float, r: Float, color: Int) {
        // RadialGradient rejects a non-positive radius, and a fully transparent colour would draw
        // nothing.
        if (r <= 0f || Color.alpha(color) == 0) return
        // Same RGB with alpha 0, so the blob fades out without shifting hue. For example
        // 0x3300E5A0 fades to 0x0000E5A0.
        paint.shader = RadialGradient(
            cx, cy, r, color, color and 0x00FFFFFF, Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, r, paint)
        // The paint is shared by every shape, so the shader must not leak into the next draw.
        paint.shader = null
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        if (startedAt == 0L) startedAt = now
        val elapsed = (now - startedAt).toFloat()
        if (leavingAt == 0L && elapsed >= 2600f) leavingAt = now // auto-dismiss
        // 225 ms into the fade gives leaveT 0.5. ease(0.5) = 0.875, so alpha is 0.125.
        val leaveT = if (leavingAt == 0L) 0f
        else ((now - leavingAt) / 450f).coerceIn(0f, 1f)
        // Returning before postInvalidateOnAnimation ends the redraw loop once the view is gone.
        if (leaveT >= 1f) {
            (parent as? ViewGroup)?.removeView(this)
            return
        }
        alpha = 1f - ease(leaveT)

        val w = width.toFloat()
        val h = height.toFloat()
        val s = minOf(w, h)
        val isPortrait = h > w

        // Background: dark radial + drifting light blobs.
        paint.shader = background
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.shader = null
        val t = elapsed / 1000f
        light(
            canvas,
            w * (0.22f + 0.06f * sin(t * 0.9f)),
            h * (0.28f + 0.05f * sin(t * 0.7f + 1f)),
            s * 0.55f, 0x3300E5A0
        )
        light(
            canvas,
            w * (0.80f + 0.05f * sin(t * 0.8f + 2f)),
            h * (0.70f + 0.06f * sin(t * 0.6f)),
            s * 0.6f, 0x2A1DE9B6
        )
        light(
            canvas,
            w * (0.65f + 0.07f * sin(t * 0.5f + 4f)),
            h * (0.18f + 0.04f * sin(t * 0.9f + 3f)),
            s * 0.4f, 0x1FFFC857
        )

        // Car image: 90% width in portrait, otherwise 62% width capped by the short side.
        // Slides in from the left during the first 900 ms.
        val carW = if (isPortrait) w * 0.9f else minOf(w * 0.62f, s * 1.25f)
        // Keeps the bitmap's aspect ratio. For example carW 900 with a 1000×400 bitmap gives carH
        // 360.
        val carH = car?.let { carW * it.height / it.width } ?: carW * 0.38f
        val inT = ease((elapsed / 900f).coerceIn(0f, 1f))
        val slide = if (isPortrait) w * 0.12f * (1f - inT) else w * 0.75f * (1f - inT)
        val carLeft = w / 2f - carW / 2f - slide
        val carTop = h * 0.42f - carH / 2f
        light(
            canvas, w / 2f, carTop + carH * 0.93f, carW * 0.55f,
            Color.argb((90 * inT).toInt(), 0, 229, 160)
        ) // ground-glow

        // Horizontal motion streaks, drawn behind the car.
        val streaks = 7
        ring.strokeCap = Paint.Cap.ROUND
        for (i in 0 until streaks) {
            val sy = carTop + carH * (0.18f + i * 0.11f)
            // Speed starts at one cycle per 900 ms and eases to 0.35 once the car has arrived.
            // Streaks are staggered by 0.37 of a cycle, and % 1 keeps phase in [0, 1).
            val phase = (i * 0.37f + ((1f - inT) * 0.65f + 0.35f) * elapsed / 900f) % 1f
            val len = carW * (0.25f + (i % 3) * 0.12f)
            val sx = carLeft + carW * 0.08f - phase * carW * 0.7f
            ring.strokeWidth = (2f + (i % 2)) * dp
            // A streak fades as it travels, and all streaks ramp up over the first 300 ms. Every
            // third streak is amber, the rest mint.
            ring.color = Color.argb(
                (160 * (1f - phase) * minOf(1f, elapsed / 300f)).toInt(),
                if (i % 3 == 2) 0xFF else 0x80, if (i % 3 == 2) 0xC8 else 0xFF, if (i % 3 == 2) 0x57 else 0xD8
            )
            canvas.drawLine(sx - len, sy, sx, sy, ring)
        }

        // The car image itself. Portrait fades its opacity in; landscape draws it opaque.
        rect.set(carLeft, carTop, carLeft + carW, carTop + carH)
        car?.let {
            // Restored to 255 because the same paint later draws the progress bar.
            paint.alpha = if (isPortrait) (255 * inT).toInt() else 255
            canvas.drawBitmap(it, null, rect, paint)
            paint.alpha = 255
        }

        // "myCarConnect": slides up ~30dp while fading in (starting at 450ms), with a
        // horizontal white → mint gradient.
        val tIn = ease(((elapsed - 450f) / 700f).coerceIn(0f, 1f))
        title.textSize = s * (if (isPortrait) 0.11f else 0.085f)
        title.alpha = (255 * tIn).toInt()
        // Baseline sits 1.25 text sizes below the car, plus a slide offset that shrinks to 0.
        val titleY = carTop + carH + title.textSize * 1.25f + 30f * dp * (1f - tIn)
        title.shader = LinearGradient(
            w / 2f - s * 0.3f, 0f, w / 2f + s * 0.3f, 0f,
            Color.WHITE, 0xFFB9F6CA.toInt(), Shader.TileMode.CLAMP
        )
        canvas.drawText("myCarConnect", w / 2f, titleY, title)

        // Subtitle ("CAR"): slides up ~20dp while fading in (starting at 750ms),
        // mirroring the title's motion.
        val tIn2 = ease(((elapsed - 750f) / 700f).coerceIn(0f, 1f))
        sub.textSize = s * (if (isPortrait) 0.048f else 0.038f)
        sub.alpha = (255 * tIn2).toInt()
        canvas.drawText(
            subtitle.uppercase(), w / 2f + sub.textSize * 0.22f,
            titleY + sub.textSize * 2.1f + 20f * dp * (1f - tIn2), sub
        )

        // Bottom progress bar, filling over the 2.6 s splash duration.
        val barW = s * (if (isPortrait) 0.6f else 0.42f)
        val barY = if (isPortrait) h * 0.86f else h - s * 0.09f
        val dur = 2600f
        val progress = (elapsed / dur).coerceIn(0f, 1f)
        paint.color = 0x22FFFFFF
        rect.set(w / 2f - barW / 2f, barY, w / 2f + barW / 2f, barY + 3f * dp)
        canvas.drawRoundRect(rect, 2f * dp, 2f * dp, paint)
        paint.shader = LinearGradient(
            w / 2f - barW / 2f, 0f, w / 2f + barW / 2f, 0f,
            0xFF00E5A0.toInt(), 0xFFFFC857.toInt(), Shader.TileMode.CLAMP
        )
        // The fill is opaque: the track's colour left the paint at 13% alpha.
        paint.alpha = 255
        // Only the right edge changes, so the fill reuses the track's left, top and bottom.
        rect.right = w / 2f - barW / 2f + barW * ease(progress)
        canvas.drawRoundRect(rect, 2f * dp, 2f * dp, paint)
        paint.shader = null
        paint.color = Color.WHITE

        // Keeps animating every frame until the view removes itself.
        postInvalidateOnAnimation()
    }
}
