package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.content.ComponentName
import android.content.ServiceConnection
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.obtevan.myandroidauto.ClockView
import com.obtevan.myandroidauto.nav.TileMapView
import java.io.File
import org.json.JSONObject

/**
 * Touch UI for the car screen.
 *
 * If [onCreate] fails to set the screen up, the exception is recorded and,
 * instead of going dark, the screen shows "crash.txt" (or a description of
 * the exception when that file can't be read).
 */
class CarActivity : Activity(), ScreenService.Listener {

    private var service: ScreenService? = null
    // Main-thread handler.
    private val handler = Handler(Looper.getMainLooper())

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = (binder as ScreenService.LocalBinder).service
            service = s
            // The listener is removed again in onDestroy.
            s.listeners.add(this@CarActivity)
            render()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            render()
            // This reschedules itself every second until onStop removes it.
            handler.postDelayed(this, 1000L)
        }
    }

    private var broken = false

    private val topRow: View by lazy { findViewById<View>(R.id.topRow) }

    private lateinit var volumeBar: SeekBar

    private lateinit var volumeText: TextView
    private lateinit var mapPane: View
    private lateinit var musicPane: View
    private lateinit var map: TileMapView

    private lateinit var mirrorPane: FrameLayout

    private lateinit var mirrorView: TextureView
    private lateinit var address: EditText
    private lateinit var pinField: EditText

    private val hideVolume = Runnable {
        volumeBar.visibility = View.GONE
        volumeText.visibility = View.GONE
    }

    // When the volume was last changed on this screen.
    private var localVolumeAt = 0L
    private var clockView: ClockView? = null
    // Clock buttons stay fully visible for 6 s after this, then fade.
    private var clockButtonsAt = 0L
    private val clockFade = Runnable { fadeClockButtons() }

    private var mirrorPhoneW = 0
    private var mirrorPhoneH = 0
    private var mirrorTurned = false
    private var mirrorPlayer: MirrorPlayer? = null
    private lateinit var mirrorFab: ImageButton
    private var mirrorItemSize = 0
    private var obdButtonsAt = 0L
    private var obdHud = false

    // Sections of the dashboard.
    private var showMap = false
    private var showMusic = false
    private var showClock = false
    private var showObd = false
    private var showPhotos = false
    private var dashKey: String? = null
    private val dashHomes = ArrayList<RectF>()

    private val obdPane: View by lazy { findViewById<View>(R.id.obdPane) }
    private val dashGrid by lazy { findViewById<DashGrid>(R.id.dashGrid) }
    private val dashBar by lazy { findViewById<View>(R.id.dashBar) }
    private val clockPane: FrameLayout by lazy { findViewById<FrameLayout>(R.id.clockPane) }
    private val obdGrid: LinearLayout by lazy { findViewById<LinearLayout>(R.id.obdGrid) }
    private val obdDot: ImageView by lazy { findViewById<ImageView>(R.id.obdDot) }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // On success this returns at once. On any failure the activity is marked broken and shows
        // a readable error instead of the normal layout.
        try { setUp(); return } catch (t: Throwable) {
            broken = true
            CrashGuard.record(this, "CarActivity.onCreate", t)
            val tv = TextView(this).apply {
                typeface = Typeface.MONOSPACE
                textSize = 15f
                isTextSelectable = true
                setPadding(32, 32, 32, 32)
                text = try {
                    File(filesDir, "crash.txt").takeIf { it.exists() }
                        ?.readText()
                } catch (e: Exception) {
                    null
                } ?: CrashGuard.describe(this@CarActivity, "CarActivity.onCreate", t)
            }
            setContentView(ScrollView(this).apply { addView(tv) })
        }
    }


    override fun onRequestPermissionsResult(
        code: Int, perms: Array<out String>, results: IntArray,
    ) {
        super.onRequestPermissionsResult(code, perms, results)
        if (code == 7) service?.startCarGps()
    }

    // If you press back, it will return to home. In order not to break car GPS, etc.
    override fun onBackPressed() { moveTaskToBack(true) }

    override fun onDestroy() {
        // A broken activity never finished setUp, so the service teardown is skipped.
        if (broken) { super.onDestroy(); return }
        mirrorPlayer?.stop()
        service?.listeners?.remove(this)
        unbindService(connection)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Nothing is scheduled while broken, because the views render() uses were never set up.
        if (broken) return
        handler.post(tick)
        render()                    // Draw now instead of waiting for the first tick.
    }

    override fun onStop() {
        handler.removeCallbacks(tick)
        super.onStop()
    }

    // Saves the typed PIN and address, then makes the service reconnect.
    private fun connectByHand() {
        // Without a bound service, nothing is saved.
        val s = service ?: return
        s.link.prefs.edit().putString("pin", pinField.text.toString().trim()).apply()
        s.link.prefs.edit().putString("manual", address.text.toString().trim()).apply()
        getSystemService(InputMethodManager::class.java)
            .hideSoftInputFromWindow(address.windowToken, 0)
        // The base URL is cleared before the service is poked.
        s.link.baseUrl = null
        s.poke.offer(Unit)
    }

    private var bothSince: String? = null

    // The picked layout is sent to the phone. "mirror" is not applied locally.
    private fun pickLayout(s: String) {
        bothSince = null
        if (s != "mirror") applyLayout(s)
        service?.send("/layout", JSONObject().put("layout", s)) { runOnUiThread { render() } }
    }

    // --- Slide show ---------------------------------------------------------

    /** Slideshow. It runs on the car's real time, so it advances whether connected or not. */
    private fun cycleLayout(s: JSONObject): String? {
        // "obd" only while connected, "photos" only when there are photos.
        val order = listOfNotNull(
            "both", "music", if (obdConnected(s)) "obd" else null, "clock",
            "photos".takeIf { (s.optJSONObject("photos")?.optInt("count", 0) ?: 0) > 0 },
        )
        // Elapsed realtime keeps counting while the phone is disconnected, so slides advance
        // either way.
        val now = SystemClock.elapsedRealtime()
        // The interval is in seconds with a floor of 3. The default 10 gives 10000 ms, and a value
        // of 1 is raised to 3000 ms.
        val stay = (s.optInt("cycleInterval", 10).coerceAtLeast(3)) * 1000L
        val BACK = 3000L
        // A cycleAt of 0 means the slideshow has not started. The first slide comes after 3 s on
        // the dashboard, and each later slide is preceded by another 3 s dashboard.
        if (cycleAt == 0L) {
            // Start on the dashboard, then move to the first slide.
            cycleAt = now; cycleIndex = -1; cycleShown = "dash"; cycleUntil = now + BACK
        } else if (now >= cycleUntil) {
            if (cycleShown == "dash") {
                // The double modulo keeps the index in range even if cycleIndex is negative. The
                // list always holds "both", "music" and "clock", so its size is never zero.
                cycleIndex++; cycleShown = order[((cycleIndex % order.size) + order.size) % order.size]
                cycleUntil = now + stay; nextFromCard = true
            } else {
                cycleShown = "dash"; cycleUntil = now + BACK; nextFadeIn = true
            }
        }
        return cycleShown
    }
    private var cycleAt = 0L; private var cycleIndex = 0; private var cycleShown: String? = null
    private var cycleUntil = 0L; private var cycleLogs = 0
    private var nextFadeIn = false
    private var nextFromCard = false

    /** Where the card of the given section is currently drawn in the dashboard
     *  coordinates, or null if it isn't shown there. */
    private fun dashCardFor(sec: String): RectF? {
        if (dashHomes.isEmpty()) return null
        val v: View = when (sec) {
            "photos" -> findViewById<View>(R.id.photosPane)
            "music" -> musicPane
            "clock" -> clockPane
            "map", "both" -> mapPane
            "obd" -> obdPane
            else -> return null
        }
        // Only a visible direct child of the dashboard grid has a card position. The size includes
        // the view's scale.
        if (v.parent !== dashGrid || v.visibility != View.VISIBLE) return null
        val x = dashGrid.left.toFloat() + v.left
        val y = dashGrid.top.toFloat() + v.top
        return RectF(x, y, x + v.width * v.scaleX, y + v.height * v.scaleY)
    }
    private fun cycleLog(s: String) {
        // Only the first 12 slideshow messages are logged.
        if (cycleLogs++ < 12) service?.log("info", "layout slideshow: $s")
    }

    // Decides which sections the dashboard shows.
    private fun dashSections() {
        val state = service?.state
        showMap = true
        showMusic = true
        showClock = true
        showObd = obdConnected(state)
        showPhotos = (state?.optJSONObject("photos")?.optInt("count", 0) ?: 0) > 0
        // The key combines the two sections that can appear or disappear. It changes only when one
        // of them does.
        dashKey = "$showObd|$showPhotos"
    }

    private fun fadeClockButtons() {
        val cv = clockView ?: return
        val fresh = SystemClock.elapsedRealtime() - clockButtonsAt < 6000L
        // Fresh buttons are drawn at 0.6 in HUD mode and at full opacity otherwise.
        val a = if (!fresh) 0.25f else if (cv.hud) 0.6f else 1f
        for (id in intArrayOf(R.id.clockDesign, R.id.clockPlay, R.id.clockHud, R.id.clockWhite, R.id.clockSmooth)) {
            findViewById<View>(id).alpha = a
        }
        handler.removeCallbacks(clockFade)
        // This is rescheduled just past the 6 s window. The next run then sees the buttons as
        // stale, dims them to 0.25 and posts nothing further.
        if (fresh) handler.postDelayed(clockFade, 6100L)
    }

    private fun fadeObdButtons() {
        val a = if (SystemClock.elapsedRealtime() - obdButtonsAt < 6000L) {
            if (obdHud) 0.6f else 1f
        } else {
            0.25f
        }
        for (id in intArrayOf(R.id.obdStatus, R.id.obdHud)) {
            val v = findViewById<View?>(id)
            // Alpha is only written when it differs. A missing view is skipped.
            if (v != null && v.alpha != a) v.alpha = a
        }
    }

    // Scales the mirrored phone screen to the pane's width; a portrait phone is shown turned.
    private fun fitMirror() {
        val w = mirrorPane.width
        val h = mirrorPane.height
        // Nothing can be scaled before the pane is laid out and the phone size is known. This also
        // avoids dividing by a zero side.
        if (w == 0 || h == 0 || mirrorPhoneW == 0 || mirrorPhoneH == 0) return
        // A portrait phone is turned, so its longer side runs across the pane. For a 1080x2400
        // phone in a 1200 px wide pane: side 2400, scale 0.5, view 1200x540.
        val turned = mirrorPhoneH > mirrorPhoneW
        mirrorTurned = turned
        val side = (if (turned) mirrorPhoneH else mirrorPhoneW).toFloat()
        val scale = w / side
        val vw = (side * scale).toInt()
        val vh = ((if (!turned) mirrorPhoneH else mirrorPhoneW) * scale).toInt()
        val lp = mirrorView.layoutParams as FrameLayout.LayoutParams
        // Layout params are only set when the size changes, so a repeat call does not request
        // another layout.
        if (lp.width != vw || lp.height != vh) {
            lp.width = vw
            lp.height = vh
            lp.gravity = Gravity.CENTER
            mirrorView.layoutParams = lp
        }
        turnMirror(vw, vh)
    }

    private fun keepVolumeShown() {
        handler.removeCallbacks(hideVolume)
        // Each change restarts the 4 s timer, so the bar hides 4 s after the last change.
        handler.postDelayed(hideVolume, 4000L)
    }

    // Keeps the floating button inside the mirror pane.
    private fun moveMirrorFab(x: Int, y: Int) {
        val size = mirrorItemSize
        val lp = mirrorFab.layoutParams as FrameLayout.LayoutParams
        // The upper bound is clamped to 0 because coerceIn throws when max is below min. That
        // would happen if the pane is smaller than the button.
        val left = x.coerceIn(0, (mirrorPane.width - size).coerceAtLeast(0))
        val top = y.coerceIn(0, (mirrorPane.height - size).coerceAtLeast(0))
        if (lp.leftMargin != left || lp.topMargin != top) {
            lp.leftMargin = left
            lp.topMargin = top
            mirrorFab.layoutParams = lp
        }
    }

    private fun nudgeVolume(step: Int) {
        val s = service ?: return
        // The time of the local change is recorded here.
        localVolumeAt = SystemClock.elapsedRealtime()
        // The result is clamped to 0..100, so 98 with a step of 5 gives 100.
        val v = (s.currentVolume + step).coerceIn(0, 100)
        s.setVolume(v, true)
        volumeBar.progress = v
        volumeText.text = getString(R.string.percent, v)
        keepVolumeShown()
    }

    // Follows the car again; zooms closer while navigating.
    private fun recenter(redraw: Boolean) {
        setFollowing(true)
        val navigating = service?.state?.optJSONObject("nav")?.optBoolean("navigating") == true
        // Zoom is 17 while navigating and 15 otherwise.
        map.renderer.zoom = if (navigating) 17 else 15
        val here = map.renderer.location
        // Without a known location, the map keeps its current center.
        if (here != null) map.renderer.center = here
        if (redraw) map.invalidate()
    }

}
