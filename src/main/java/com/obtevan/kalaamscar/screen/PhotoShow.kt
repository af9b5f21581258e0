package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// photo slideshow: two stacked image views take turns, each new photo tweens
// in over 800ms; the message text stays on top. photos load on a background thread.
class PhotoShow(
    private val pane: FrameLayout,
    private val link: () -> PhoneLink?,
    private val source: ((idx: Int, w: Int) -> Bitmap?)?,
    showPlaceholder: Boolean // show the splash placeholder beneath the photos
) {

    var running = false
    var count = 0
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val views = arrayOf(
        ImageView(pane.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; alpha = 0f },
        ImageView(pane.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; alpha = 0f }
    )
    private val message = TextView(pane.context).apply {
        setTextColor(0xFF8E9AA3.toInt()); textSize = 18f; gravity = Gravity.CENTER
        val pad = (32 * resources.displayMetrics.density).toInt(); setPadding(pad, pad, pad, pad)
    }

    // splash placeholder: hidden once the first photo has landed
    private val placeholder = FrameLayout(pane.context).apply {
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFF0E4A44.toInt(), 0xFF082A2C.toInt(), 0xFF04090D.toInt()))
        addView(ImageView(pane.context).apply {
            setImageResource(R.drawable.splash_car)
            scaleType = ImageView.ScaleType.FIT_CENTER; adjustViewBounds = true
        }, FrameLayout.LayoutParams(
            (pane.resources.displayMetrics.widthPixels * 0.6f).toInt(),
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    private var front = 0 // views[front] topmost
    private var index = -1
    private var intervalMs = 8000L
    private var version = -1
    private var loading = false
    private val advance = Runnable { next() }

    init {
        if (showPlaceholder) pane.addView(placeholder, 0, FrameLayout.LayoutParams(-1, -1))
        // with the placeholder at index 0, both photo views shift up one slot.
        pane.addView(views[0], if (showPlaceholder) 1 else 0, FrameLayout.LayoutParams(-1, -1))
        pane.addView(views[1], (if (showPlaceholder) 1 else 0) + 1, FrameLayout.LayoutParams(-1, -1))
        // message above the photos
        pane.addView(message, FrameLayout.LayoutParams(-1, -1))
    }

    fun stop() { running = false; handler.removeCallbacks(advance) }

    // applies the photo status; a changed count or version restarts the
    // slideshow from the first photo
    fun follow(pl: JSONObject?) {
        val c = pl?.optInt("count", 0) ?: 0
        val v = pl?.optInt("version", 0) ?: 0
        val iv = pl?.optInt("interval", 8) ?: 8
        // floored at 2s: interval 1 gives 2000ms, and no status gives 8000ms.
        intervalMs = (if (iv < 2) 2 else iv) * 1000L
        // version starts at -1 and a missing version reads as 0, so the first status always counts
        // as a change.
        val reshuffle = v != version || c != count
        count = c; version = v
        message.run {
            if (c == 0) { text = pane.context.getString(R.string.photos_none); visibility = View.VISIBLE }
            else visibility = View.GONE
        }
        // restart right away instead of waiting out the current interval
        if (reshuffle && running && count > 0) { index = -1; next() }
    }

    // loads the next photo in the background and animates it in
    fun next() {
        handler.removeCallbacks(advance)
        // the loading flag keeps to one fetch at a time; a call during a load is dropped, and the
        // load itself schedules the next advance.
        if (!running || count == 0 || loading) return
        // wraps around; index -1 gives 0, and with count 5, index 4 gives 0. If count shrinks,
        // index 7 with count 3 still gives 2.
        val idx = (index + 1) % count
        // before layout the pane width is 0, so the display width is requested instead.
        val w = pane.width.takeIf { it > 0 } ?: pane.resources.displayMetrics.widthPixels
        val baseUrl = if (source != null) "" else {
            val pl = link()
            // no base url yet, so try again in 3s without marking a load in progress.
            if (pl?.baseUrl == null) { handler.postDelayed(advance, 3_000); return }
            pl.baseUrl
        }
        val pin = link()?.pin ?: ""
        loading = true
        Thread {
            val bmp = try {
                if (source != null) source.invoke(idx, w) else fetch("$baseUrl/photos/img?i=$idx&w=$w", pin)
            } catch (_: Throwable) { null }
            handler.post {
                loading = false
                // stop may have happened during the load, so the decoded bitmap is recycled rather
                // than shown.
                if (!running) { bmp?.recycle(); return@post }
                // a failed load still moves index forward, so that photo is skipped and the next
                // one is tried after 3s.
                if (bmp == null) { index = idx; handler.postDelayed(advance, 3_000); return@post }
                index = idx
                val newTop = views[1 - front]
                val oldTop = views[front]
                // An earlier photo still tweening in ends now, so its end blanks newTop before the new photo lands there.
                oldTop.cancelTween()
                newTop.setImageBitmap(bmp)

                val cw = if (pane.width > 0) pane.width.toFloat() else pane.resources.displayMetrics.widthPixels.toFloat()
                val ch = if (pane.height > 0) pane.height.toFloat() else pane.resources.displayMetrics.heightPixels.toFloat()
                newTop.cancelTween()

                // pick a random entry: fade, zoom or slide in from an edge
                newTop.alpha = 0f; newTop.scaleX = 1f; newTop.scaleY = 1f
                newTop.translationX = 0f; newTop.translationY = 0f
                
                when ((0..6).random()) {
                    0 -> {} // simple fade
                    1 -> { newTop.scaleX = 0.7f; newTop.scaleY = 0.7f } // classic grow
                    2 -> { newTop.scaleX = 1.3f; newTop.scaleY = 1.3f } // classic shrink
                    // slides start fully opaque so only position animates.
                    3 -> { newTop.translationX = cw; newTop.alpha = 1f } // right → center
                    4 -> { newTop.translationX = -cw; newTop.alpha = 1f } // left → center
                    5 -> { newTop.translationY = ch; newTop.alpha = 1f } // bottom → center
                    else -> { newTop.translationY = -ch; newTop.alpha = 1f } // top → center
                }

                // animate the new photo to its resting place
                newTop.bringToFront()
                // re-raised after newTop so the text stays above the photos.
                message.bringToFront()
                newTop.tween().apply {
                    alpha(1f); scaleX(1f); scaleY(1f); translationX(0f); translationY(0f)
                    interpolator = DecelerateInterpolator()
                    setDuration(800)
                    end = {
                        // first photo landed: drop the placeholder
                        if (placeholder.visibility == View.VISIBLE) {
                            placeholder.visibility = View.GONE
                            pane.setBackgroundColor(0xFF000000.toInt())
                        }
                        // recycle underlying old photo
                        val oldB = (oldTop.drawable as? BitmapDrawable)?.bitmap
                        oldTop.setImageDrawable(null)
                        oldTop.alpha = 0f
                        if (oldB != null && oldB !== bmp) oldB.recycle()
                    }
                }.start()
                // views[front] is now the photo just shown, and the other view is reused next
                // time.
                front = 1 - front
                handler.postDelayed(advance, intervalMs)
            }
        }.start()
    }

    companion object {
        fun fetch(url: String, pin: String): Bitmap? {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5_000; conn.readTimeout = 20_000
            // an empty pin sends no header.
            if (pin.isNotEmpty()) conn.setRequestProperty("X-Pin", pin)
            return try {
                // a non-2xx reply gives null; finally still disconnects.
                if (conn.responseCode !in 200..299) return null
                val bytes = conn.inputStream.use { it.readBytes() }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } finally { conn.disconnect() }
        }
    }
}
