package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obtevan.myandroidauto.ClockView
import com.obtevan.myandroidauto.ScrollingTextView
import com.obtevan.myandroidauto.nav.TileMapView
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

// This part of the CarActivity class draws the OBD gauge tiles and their values,
// the phone status line with its signal and GPS marks, the call and notice banner,
// the music views and the screen brightness, and it sets the map follow mode.
//
// Used here, declared in other parts:
// fun buildObdTilesText(activity: CarActivity, s: String, i: Int, z: Boolean): TextView
// fun setTextIfChanged(view: TextView, sequence: CharSequence)
// fun fadeObdButtons()
// val obdGrid: LinearLayout
// fun signIcon(resId: Int, color: Int): ImageSpan
// fun sizeObdTile(i: Int)
// fun waitingStatus()
class CarActivity : Activity(), ScreenService.Listener {

    lateinit var map: TileMapView
    lateinit var statusLine: TextView
    private var service: ScreenService? = null
    private var lastNoticeAt = 0L
    // The phone's time zone, taken from the last phone state.
    private var phoneZone: TimeZone = TimeZone.getDefault()
    lateinit var motion: MapMotion

    lateinit var noticeBanner: TextView
    lateinit var music: List<MusicViews>

    // Whether the status line currently shows a chip on the accent card.
    private var chipHighlighted = false
    // A reroute note is shown in the status line until rerouteNoteUntil (elapsedRealtime).
    private var reroutingNow = false
    private var rerouteNote: String? = null
    private var rerouteNoteUntil = 0L
    private var showDash = false
    private var showClock = false
    // The thin bar also carries the OBD and car link icons in the status line.
    private var thinBar = false

    private var obdHud = false
    private var lastObdBeepAt = 0L
    private var lastMileageBeepAt = 0L
    private val obdMessage by lazy { findViewById<TextView>(R.id.obdMessage) }
    private var obdTilesKey = null as String?
    private val obdValues = arrayListOf<TextView>()
    private val obdLabels = arrayListOf<TextView>()
    // obdBeside: a tile wider than tall lays value and unit side by side;
    // obdTileW/H are a tile slot's width and height in pixels.
    private val obdUnits = arrayListOf<TextView>()
    private val obdTiles = arrayListOf<LinearLayout>()
    private var obdBeside = false
    private var obdTileW = 0; private var obdTileH = 0

    /**
     * Chooses one message, or none, from the OBD state: null obd means the phone sent no OBD data,
     * then no adapter, then no tiles. With a message the grid is hidden and the method returns
     * early.
     */
    fun renderObd(obd: JSONObject?) {
        val tiles = obd?.optJSONArray("tiles")
        val message = when {
            obd == null -> getString(R.string.obd_old_phone)
            !obd.optBoolean("adapter") -> getString(R.string.obd_no_adapter)
            tiles == null || tiles.length() == 0 -> getString(R.string.obd_no_readings)
            else -> null
        }
        obdMessage.visibility = if (message == null) View.GONE else View.VISIBLE
        obdGrid.visibility = if (message == null) View.VISIBLE else View.GONE

        // The adapter chip: its text and colour follow the reported link status.
        val chipView = findViewById<TextView>(R.id.obdStatus)
        val status = obd?.optString("status") ?: ""
        val (chipText, chipColour) = if (obd != null && obd.optBoolean("adapter")) {
            when {
                // A prefix match, so any status beginning "connected, waiting" shows the waiting
                // chip.
                status.startsWith("connected, waiting") ->
                    getString(R.string.obd_chip_waiting) to 0xFFFFB74D.toInt()
                status == "connected" -> {
                    val fam = obd.optString("label").ifEmpty { getString(R.string.obd_chip_adapter) }
                    "\u25cf $fam" to 0xFF00E5A0.toInt()
                }
                status.startsWith("not connected") ->
                    getString(R.string.obd_chip_failed,
                        status.removePrefix("not connected").trim(' ', '(', ')', ',')) to
                        0xFFFF5252.toInt()
                status.isEmpty() ->
                    getString(R.string.obd_chip_off) to 0xFF888888.toInt()
                else -> status to 0xFFFFB74D.toInt()
            }
        } else {
            getString(R.string.obd_chip_none) to 0xFF888888.toInt()
        }
        setTextIfChanged(chipView, chipText)
        if (chipView.currentTextColor != chipColour) chipView.setTextColor(chipColour)

        // This early return only passes when obd is non-null and tiles is non-empty, so the later
        // tiles!! and obd!! always hold.
        if (message != null) { setTextIfChanged(obdMessage, message); return }

        // Rebuild the grid only when the set of tiles (or the HUD mode) changed;
        // otherwise the values are updated in place.
        val arr = tiles!!
        // The key joins tile ids and the HUD flag, e.g. "0D,0C|false". A reorder, an added tile or
        // a HUD toggle forces a full rebuild.
        val key = (0 until arr.length()).joinToString(",") { arr.getJSONObject(it).optString("id") } + "|$obdHud"
        if (key != obdTilesKey) {
            obdTilesKey = key
            obdGrid.removeAllViews()
            obdValues.clear(); obdLabels.clear(); obdUnits.clear(); obdTiles.clear()

            val n = arr.length()
            val dp = resources.displayMetrics.density
            val gap = (6 * dp).toInt()
            // The grid's live size, falling back to the screen's before layout.
            val W = obdGrid.width.let { if (it > 0) it else resources.displayMetrics.widthPixels }
            val H = obdGrid.height.let { if (it > 0) it else resources.displayMetrics.heightPixels }
            val wide = W > H
            // Columns by tile count; a wider-than-tall grid gets more columns.
            val cols = when {
                n == 1 -> 1
                n == 2 -> if (wide) n else 1
                n <= 4 -> 2
                // For more than 6 tiles the grid is near square, e.g. n=9 gives ceil(sqrt 9)=3
                // columns, or 4 when wide.
                n > 6 -> Math.ceil(Math.sqrt(n.toDouble())).toInt() +
                    (if (wide) 1 else 0)
                wide -> 3
                else -> 2
            }.coerceAtMost(n)
            // Ceiling division, e.g. 5 tiles in 3 columns gives 2 rows.
            val rows = (n + cols - 1) / cols
            // Gaps are taken out before splitting, e.g. W=1000, 3 columns, gap 18 gives
            // (1000-36)/3 = 321 px.
            val tileW = (W - (cols - 1) * gap) / cols
            val tileH = (H - (rows - 1) * gap) / rows
            obdTileW = tileW; obdTileH = tileH
            // Decided per rebuild from the slot shape, and fixed until the next rebuild.
            obdBeside = tileW > tileH

            var idx = 0
            repeat(rows) { r ->
                val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                obdGrid.addView(row, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                    if (r > 0) topMargin = gap
                })
                repeat(cols) { c ->
                    val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    if (c > 0) lp.leftMargin = gap
                    // Empty slots in the last row get a blank view, so its tiles keep the same
                    // width as the rows above.
                    if (idx >= n) { row.addView(View(this), lp); return@repeat }
                    val t = arr.getJSONObject(idx++)
                    val tile = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        val pad = (8 * dp).toInt()
                        setPadding(pad, pad, pad, pad)
                        background = GradientDrawable().apply {
                            cornerRadius = 16 * dp
                            setColor(if (obdHud) 0xFF000000.toInt() else 0xFF101418.toInt())
                        }
                        setOnClickListener { fadeObdButtons() }
                    }
                    val nameView = buildObdTilesText(this, t.optString("name").uppercase(), if (obdHud)
                        0xFFE0E0E0.toInt() else 0xFF9AA4B2.toInt(), false)
                    val valueView = buildObdTilesText(this, "--", 0xFF6B7280.toInt(), true)
                    val unitView = buildObdTilesText(this, t.optString("unit"), 0xFF00E5A0.toInt(), false)
                    tile.addView(nameView)
                    // The name stays on top; value and unit share a row when the tile is wide.
                    if (obdBeside) {
                        tile.addView(LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                            // Baseline alignment keeps the unit on the value's text line despite
                            // their different sizes.
                            isBaselineAligned = true
                            addView(valueView)
                            addView(unitView, LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = gap })
                        })
                    } else {
                        tile.addView(valueView); tile.addView(unitView)
                    }

                    obdLabels.add(nameView); obdValues.add(valueView); obdUnits.add(unitView); obdTiles.add(tile)
                    row.addView(tile, lp)
                }
            }
            // Sizing runs after every tile exists, since sizeObdTile is index based.
            obdValues.indices.forEach { sizeObdTile(it) }
        }

        for (i in 0 until arr.length()) {
            val t = arr.getJSONObject(i)
            val v = if (t.has("value")) t.getDouble("value") else null
            val decimals = t.optInt("decimals", 0)
            val text = if (v == null) "--" else {
                // Locale.US keeps '.' as the decimal mark, e.g. 12.345 with 1 decimal gives
                // "12.3". With 0 decimals the value is rounded half up.
                if (decimals == 0) Math.round(v).toString() else "%.${decimals}f".format(Locale.US, v)
            }
            // Skips any reading that has no built value view.
            val tile = obdValues.getOrNull(i) ?: continue
            // The value's size is re-fitted only when its text changed.
            if (tile.text.toString() != text) { tile.text = text; sizeObdTile(i) }
            // A colour of 0 counts as unset and shows white, so fully transparent black cannot be
            // asked for.
            val colour = if (v == null) 0xFF6B7280.toInt() else t.optInt("colour", 0).let { if (it == 0) 0xFFFFFFFF.toInt() else it }
            if (tile.currentTextColor != colour) tile.setTextColor(colour)
        }
        // A single breached reading beeps, at most once every 3 s.
        if (arr.length() == 1 && obd!!.optBoolean("beep", true)) {
            val t = arr.getJSONObject(0)
            val now = SystemClock.elapsedRealtime()
            // elapsedRealtime is monotonic, so wall clock changes do not reset the 3 s spacing.
            if (t.optBoolean("breached") && now - lastObdBeepAt >= 3000L) {
                // Both beep stamps move together, so either kind of beep restarts the shared wait.
                lastObdBeepAt = now; lastMileageBeepAt = now
                // Tile id "0D" plays the speed sound; any other breached id plays the mileage
                // sound.
                if (t.optString("id") == "0D") Beeper.play(Beeper.SPEED)
                else Beeper.play(Beeper.MILEAGE)
            }
        }
        fadeObdButtons()
    }

    fun renderPhone(phone: JSONObject?, calls: JSONObject?, noGlide: Boolean) {
        if (phone != null) {
            // Without "now" the date falls back to local time.
            val date = Date(phone.optLong("now", System.currentTimeMillis()))
            // An empty tz falls back to the device zone. An unknown id gives GMT, per
            // TimeZone.getTimeZone.
            val zone = phone.optString("tz").takeIf { it.isNotEmpty() }?.let { TimeZone.getTimeZone(it) }
                ?: TimeZone.getDefault()
            phoneZone = zone
            // Keep the clock in step with the phone's zone and time.
            if (phone.has("now")) {
                // Offset is phone time minus local time, e.g. phone 1,000,500 ms against local
                // 1,000,000 ms gives 500 ms. It is applied and saved only when the zone differs or
                // the drift exceeds 2 s.
                val offset = phone.optLong("now") - System.currentTimeMillis()
                val tz = phone.optString("tz")
                if (ClockView.zone?.id != zone.id || Math.abs(ClockView.offsetMs - offset) > 2000L) {
                    ClockView.zone = zone
                    ClockView.offsetMs = offset
                    // Saves the raw tz string, which may be empty, with the offset under the
                    // "link" preferences.
                    getSharedPreferences("link", MODE_PRIVATE).edit()
                        .putString("clockTz", tz).putLong("clockOffset", offset).apply()
                }
            }
            val dateFormat = android.text.format.DateFormat.getMediumDateFormat(this)
            dateFormat.timeZone = zone
            val day = dateFormat.format(date)
            val timeFormat = android.text.format.DateFormat.getTimeFormat(this)
            timeFormat.timeZone = zone
            val clock = day + "  " + timeFormat.format(date)
            val battery = phone.optInt("battery", -1)
            val network = phone.optString("network")
            val line = SpannableStringBuilder()
            line.append(clock)
            if (battery >= 0) {
                line.append("   ").append(if (phone.optBoolean("charging")) "\u26a1" else "\ud83d\udd0b")
                    .append(battery.toString()).append('%')
            }
            line.append("   ")
            val wifi = network == "Wi-Fi"
            // Wi-Fi prefers wifiLevel over signal. The clamp keeps the drawable choice in range,
            // e.g. 7 shows 4 bars.
            val bars = (if (wifi) phone.optInt("wifiLevel", phone.optInt("signal", 0))
                else phone.optInt("signal", 0)).coerceIn(0, 4)
            val barsStart = line.length
            // The digits are the text the signal ImageSpan covers.
            line.append(bars.toString())
            val signal = getDrawable(when (bars) {
                0 -> R.drawable.ic_wifi_signal_0
                1 -> R.drawable.ic_wifi_signal_1
                2 -> R.drawable.ic_wifi_signal_2
                3 -> R.drawable.ic_wifi_signal_3
                else -> R.drawable.ic_wifi_signal_4
            })!!
            val barsPx = (statusLine.textSize * 1.25f).toInt()
            signal.setBounds(0, 0, barsPx, barsPx)
            line.setSpan(ImageSpan(signal, ImageSpan.ALIGN_BOTTOM), barsStart, line.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (!wifi && network.isNotBlank()) line.append(' ').append(network)
            line.append("   ")
            val located = service?.state?.optJSONObject("nav")?.optBoolean("hasLocation") == true
            val gpsStart = line.length
            // The placeholder letter is covered by the GPS icon span.
            line.append(if (located) "L" else "l")
            // mutate() lets the tint apply to this icon alone rather than to every user of the
            // shared drawable.
            val gps = getDrawable(R.drawable.ic_gps_status)!!.mutate()
            gps.setTint(if (located) 0xFF00E676.toInt() else 0xFF8E8E93.toInt())
            val gpsPx = (statusLine.textSize * 1.2f).toInt()
            gps.setBounds(0, 0, gpsPx, gpsPx)
            line.setSpan(ImageSpan(gps, ImageSpan.ALIGN_BOTTOM), gpsStart, line.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (thinBar) {
                val obd = service?.state?.optJSONObject("obd")
                val obdStatus = obd?.optString("status") ?: ""
                // Grey when there is no adapter or no status, green when connected, red when the
                // link failed, yellow otherwise.
                val obdColour = if (obd != null && obd.optBoolean("adapter") && obdStatus.isNotEmpty()) {
                    when {
                        obdStatus == "connected" -> 0xFF00E676.toInt()
                        obdStatus.startsWith("not connected") -> 0xFFFF5252.toInt()
                        else -> 0xFFFFD600.toInt()
                    }
                } else 0xFF8E8E93.toInt()
                line.append("  ")
                val gaugeStart = line.length
                line.append("o")
                line.setSpan(signIcon(R.drawable.ic_gauge, obdColour), gaugeStart, line.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                line.append("  ")
                val carStart = line.length
                line.append("c")
                line.setSpan(signIcon(R.drawable.ic_car,
                    if (service?.weakLink == true) 0xFFFFD600.toInt() else 0xFF00E676.toInt()),
                    carStart, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // A reroute note outranks the weak link notice; either replaces the status text.
            val weak = if (service?.weakLink == true) getString(R.string.weak_link) else null
            val reroute = if (reroutingNow) getString(R.string.rerouting_chip) else rerouteNote?.let {
                // An expired note is cleared as it is read.
                if (SystemClock.elapsedRealtime() >= rerouteNoteUntil) { rerouteNote = null; null } else it
            }
            val chip = reroute ?: weak
            setTextIfChanged(statusLine, chip ?: line)
            // The background is swapped only when the chip appears or goes.
            if ((chip != null) != chipHighlighted) {
                chipHighlighted = chip != null
                statusLine.setBackgroundResource(if (chipHighlighted) R.drawable.card_accent else R.drawable.card)
            }
            // Hidden when the clock screen shows without the dash.
            statusLine.visibility = if (showClock && !showDash) View.GONE else View.VISIBLE
        } else if (findViewById<View>(R.id.startClock).visibility == View.VISIBLE) {
            waitingStatus()
        } else {
            statusLine.visibility = View.GONE
        }

        // With no calls data the call state is idle.
        val call = calls?.optString("call") ?: "idle"
        val notification = calls?.optJSONObject("message")
        // A ringing call outranks an active call, which outranks a notification.
        val notice = when {
            call == "ringing" -> getString(R.string.incoming_call)
            call == "offhook" -> getString(R.string.on_a_call)
            // trim drops the padding left by empty app, title or text fields.
            notification != null -> (notification.optString("app") + ": " + notification.optString("title") + "  " +
                notification.optString("text")).trim()
            else -> null
        }
        // The banner stays up for 2 s after the last notice.
        if (notice != null) {
            setTextIfChanged(noticeBanner, notice)
            noticeBanner.visibility = View.VISIBLE
            lastNoticeAt = System.currentTimeMillis()
        } else if (System.currentTimeMillis() - lastNoticeAt > 2000L) {
            noticeBanner.visibility = View.GONE
        }
        for (views in music) {
            (views.title as? ScrollingTextView)?.setGlide(!noGlide)
        }
        // Dim the screen while the map is in night mode.
        val attributes = window.attributes
        // -1 is the window's no-override value and restores the system brightness; night mode caps
        // it at 0.6.
        val brightness = if (map.renderer.night) 0.6f else -1f
        // The window attributes are reassigned only on a change.
        if (attributes.screenBrightness != brightness) {
            attributes.screenBrightness = brightness
            window.attributes = attributes
        }
    }

    fun setFollowing(following: Boolean) {
        motion.following = following
        // Only one frame loop runs; a running one reads the new following flag.
        if (!motion.scheduled) {
            motion.scheduled = true
            // lastFrameAt is set 25 ms in the past, so the first frame sees a nonzero interval.
            motion.lastFrameAt = SystemClock.uptimeMillis() - 25L
            motion.map.postOnAnimation(motion.frame)
        }
    }
}
