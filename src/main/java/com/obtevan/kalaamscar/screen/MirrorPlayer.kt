package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.Surface
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min

/**
 * Plays the phone's screen: while wanted and given a surface, a thread pulls `GET /mirror/frame`
 * (a JPEG) about every 100 ms and draws it, fitted, onto the surface. On the main thread it
 * reports the frame size through [onVideo] when it changes (and `false, 0, 0` when it stops), and
 * a readable problem through [onProblem] (null once frames come again).
 */
class MirrorPlayer(
    private val activity: CarActivity,
    private val link: PhoneLink,
    private val onProblem: (String?) -> Unit,
    private val onVideo: (on: Boolean, w: Int, h: Int) -> Unit,
) {
    @Volatile private var surface: Surface? = null
    @Volatile private var thread: Thread? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val box = RectF()

    fun update(wanted: Boolean, surface: Surface?) {
        if (!wanted || surface == null) { stop(); return }
        this.surface = surface
        // Set before start: pull() runs only while it is the current thread.
        if (thread == null) Thread({ pull() }, "MirrorPlayer").also { thread = it }.start()
    }

    fun stop() {
        val t = thread ?: return
        thread = null
        surface = null
        t.interrupt()
        onVideo(false, 0, 0)
    }

    private fun pull() {
        val me = Thread.currentThread()
        var w = 0
        var h = 0
        // "" until the first report, so the first frame also clears a shown problem.
        var said: String? = ""
        while (thread === me) {
            val began = SystemClock.uptimeMillis()
            var problem: String? = null
            try {
                val frame = fetch()
                if (frame.width != w || frame.height != h) {
                    w = frame.width; h = frame.height
                    val fw = w; val fh = h
                    activity.runOnUiThread { if (thread === me) onVideo(true, fw, fh) }
                }
                draw(frame)
                frame.recycle()
            } catch (e: Exception) {
                if (thread !== me) break
                problem = e.message ?: e.toString()
            }
            if (problem != said) {
                said = problem
                activity.runOnUiThread { if (thread === me) onProblem(problem) }
            }
            try {
                Thread.sleep((100L - (SystemClock.uptimeMillis() - began)).coerceAtLeast(10L))
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    /** One frame from the phone; throws with the phone's own text when it sends none. */
    private fun fetch(): Bitmap {
        val base = link.baseUrl ?: throw IOException("Phone not connected")
        val conn = URL("$base/mirror/frame").openConnection() as HttpURLConnection
        conn.connectTimeout = 3_000; conn.readTimeout = 5_000
        val pin = link.pin
        if (pin.isNotEmpty()) conn.setRequestProperty("X-Pin", pin)
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException(refusalText(conn) ?: "HTTP $code")
            val bytes = conn.inputStream.use { it.readBytes() }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Unreadable frame")
        } finally { conn.disconnect() }
    }

    private fun draw(frame: Bitmap) {
        val s = surface ?: return
        try {
            val canvas = s.lockCanvas(null)
            try {
                canvas.drawColor(Color.BLACK)
                val k = min(canvas.width / frame.width.toFloat(), canvas.height / frame.height.toFloat())
                val dw = frame.width * k
                val dh = frame.height * k
                box.set((canvas.width - dw) / 2, (canvas.height - dh) / 2, (canvas.width + dw) / 2, (canvas.height + dh) / 2)
                canvas.drawBitmap(frame, null, box, paint)
            } finally { s.unlockCanvasAndPost(canvas) }
        } catch (e: Exception) {
            // The surface went away (or is not ready); the next update brings one.
        }
    }
}
