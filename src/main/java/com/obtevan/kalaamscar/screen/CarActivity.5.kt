package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.RouteFollower
import com.obtevan.myandroidauto.nav.TileMapView
import com.obtevan.myandroidauto.nav.worldX
import com.obtevan.myandroidauto.nav.worldY
import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

class CarActivity : Activity(), ScreenService.Listener {

    lateinit var map: TileMapView
    lateinit var motion: MapMotion
    var wasNavigating = false
    lateinit var miniTurn: View
    lateinit var turnChip: View
    lateinit var turnChipIcon: ImageView
    lateinit var turnChipText: TextView
    lateinit var speedBadge: TextView
    lateinit var turnBanner: LinearLayout
    private val gpsNote: TextView by lazy { findViewById(R.id.gpsNote) }
    lateinit var navText: TextView
    lateinit var navSecondary: Button
    lateinit var navAction: Button
    lateinit var navStop: ImageButton
    lateinit var navReroute: ImageButton
    lateinit var navVoice: ImageButton
    lateinit var mapPane: View
    var voiceOn = true
    var voiceTappedAt = 0L
    var service: ScreenService? = null
    var cardsShown = false
    var shownRouteVersion = 0
    var phoneZone: TimeZone? = null
    var rerouteNote: String? = null
    var rerouteNoteUntil = 0L
    var seenRerouteSeq = 0
    var rerouteAskedAt = 0L
    var reroutingNow = false

    /** Applies a navigation state snapshot from the phone to the car screen. */
    fun renderNav(service: ScreenService, d: JSONObject) {
        val renderer = map.renderer
        val fix: LatLng? = if (d.optBoolean("hasLocation"))
            LatLng(d.optDouble("lat"), d.optDouble("lon")) else null
        val lastFix: LatLng? = run {
            val prefs = getSharedPreferences("link", MODE_PRIVATE)
            // The last fix is written at most once every 30 s, so frequent snapshots don't rewrite
            // preferences each time. Lat and lon are stored as Float, so the fallback position is
            // less precise than a live fix.
            if (fix != null && System.currentTimeMillis() - prefs.getLong("lastFixAt", 0) > 30_000)
                prefs.edit()
                    .putFloat("lastLat", fix.lat.toFloat()).putFloat("lastLon", fix.lon.toFloat())
                    .putLong("lastFixAt", System.currentTimeMillis())
                    .apply()
            // The stored fallback is read even when a live fix exists, but `me` only uses it when
            // `fix` is null.
            if (prefs.contains("lastLat"))
                LatLng(prefs.getFloat("lastLat", 0f).toDouble(),
                    prefs.getFloat("lastLon", 0f).toDouble())
            else null
        }
        val me = fix ?: lastFix

        // Waiting-for-GPS note: centred with no fix at all, at the bottom when
        // the last known fix is shown instead.
        if (fix == null) {
            val fallback = lastFix != null
            val want = if (fallback) getString(R.string.gps_last_known)
                       else getString(R.string.waiting_for_gps_car)
            if (gpsNote.text.toString() != want) gpsNote.text = want
            val gp = if (fallback) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.CENTER
            val lp = gpsNote.layoutParams as FrameLayout.LayoutParams
            // Layout params are reassigned only when the gravity flips, which avoids a relayout on
            // every snapshot. On a density of 2.0 the 24 dp bottom margin is 48 px.
            if (lp.gravity != gp) {
                lp.gravity = gp
                lp.bottomMargin = if (fallback) (24 * resources.displayMetrics.density).toInt() else 0
                gpsNote.layoutParams = lp
            }
            gpsNote.visibility = View.VISIBLE
        } else gpsNote.visibility = View.GONE

        val night = d.optBoolean("night")
        if (renderer.night != night) {
            renderer.night = night
            renderer.tiles.style = if (night) "night2" else "day"
            map.invalidate()
        }
        // Load tiles from the server of the current phone link.
        this.service?.link?.baseUrl?.let { base ->
            map.setTileUrl { z, x, y -> "$base/tiles/${if (night) "night2" else "day"}/$z/$x/$y.png" }
        }

        // The badge is hidden below 3 km/h and while the cards are hidden.
        val speed = d.optDouble("speedKmh", 0.0)
        // The text below is still updated while the badge is hidden, so it is current when the
        // badge reappears.
        speedBadge.visibility = if (speed >= 3.0 && cardsShown) View.VISIBLE else View.GONE
        val speedStr = getString(R.string.speed_kmh, speed.toInt())
        setTextIfChanged(speedBadge, speedStr)
        // Place the speed badge just below the current turn banner.
        (speedBadge.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            val top = if (turnBanner.visibility == View.VISIBLE) {
                (turnBanner.bottom + (12 * resources.displayMetrics.density).toInt())
            } else (12 * resources.displayMetrics.density).toInt()
            if (lp.topMargin != top) { lp.topMargin = top; speedBadge.layoutParams = lp }
        }

        val bearing: Float? = if (d.has("bearing")) d.optDouble("bearing").toFloat() else null

        val dest = d.optJSONObject("destination")
        renderer.destination = dest?.let { LatLng(it.optDouble("lat"), it.optDouble("lon")) }
        // A route needs both the phone's flag and a route held by the service. Either one alone
        // leaves the map without a route.
        val hasRoute = d.optBoolean("hasRoute") && service.route != null
        renderer.route = if (hasRoute) service.route else null

        val navigating = d.optBoolean("navigating")
        if (hasRoute) {
            // Fit a new route (version change) into the view while previewing it.
            val rv = service.routeVersion
            // The version is recorded even while navigating, so a route first seen during guidance
            // is never fitted later.
            if (rv != shownRouteVersion) {
                shownRouteVersion = rv
                if (!navigating) {
                    setFollowing(false)
                    val route = service.route
                    if (route != null && route.isNotEmpty()) {
                        val view = renderer.visible()
                        val minLat = route.minOf { it.lat }
                        val maxLat = route.maxOf { it.lat }
                        val minLon = route.minOf { it.lon }
                        val maxLon = route.maxOf { it.lon }
                        renderer.center = LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2)
                        // Highest zoom from 17 down to 3 at which the route fills at most 80% of the view.
                        renderer.zoom = (17 downTo 3).firstOrNull { z ->
                            worldX(maxLon, z) - worldX(minLon, z) <= view.width() * 0.8 &&
                                worldY(minLat, z) - worldY(maxLat, z) <= view.height() * 0.8
                        } ?: 3
                    }
                }
            }
        }

        // Re-centre whenever navigation starts or ends.
        if (navigating != wasNavigating) {
            recenter(false)
        }
        wasNavigating = navigating

        // Hand the new state to the animation loop, which glides position +
        // bearing every frame.
        run {
            val m = motion
            val rendered = renderer.route
            val now = SystemClock.uptimeMillis()
            m.navigating = navigating
            m.gpsBearing = bearing
            m.speedKmh = speed
            // The follower is rebuilt only when the rendered route changes. A route with fewer
            // than two points leaves it null.
            if (rendered != m.followerFor) {
                m.followerFor = rendered
                m.follower = rendered?.takeIf { it.size >= 2 }?.let { RouteFollower(it) }
            }
            if (me == null) {
                m.from = null; m.to = null
            } else if (me != m.to) {
                // Glide from the shown position over the time since the last fix;
                // a jump of more than 300 m snaps instead.
                val cur = m.shownLocation(now)
                // Great-circle (haversine) distance in metres. For example, 0.001° of latitude
                // gives about 111 m.
                val d = if (cur == null) 0.0 else {
                    val R = 6_371_000.0
                    val dLat = Math.toRadians(me.lat - cur.lat)
                    val dLon = Math.toRadians(me.lon - cur.lon)
                    val a = sin(dLat / 2).pow(2) +
                        cos(Math.toRadians(cur.lat)) * cos(Math.toRadians(me.lat)) *
                        sin(dLon / 2).pow(2)
                    R * 2 * asin(sqrt(a))
                }
                // The first position, or a jump over 300 m, starts at the new fix instead of
                // gliding.
                m.from = if (cur == null || d > 300) me else cur
                m.to = me
                // The glide lasts as long as the gap between fixes, clamped to 400..2500 ms. Fixes
                // 1 s apart glide for 1000 ms, fixes 5 s apart for 2500 ms, and the very first fix
                // uses 1000 ms.
                val gap = m.lastFixAt.let { last -> if (last == 0L) 1000L else now - last }
                m.glideMs = gap.coerceIn(400, 2500)
                m.lastFixAt = now
                m.glideStartAt = now
            }
            // `scheduled` keeps a single frame loop running, however many snapshots arrive.
            if (!m.scheduled) {
                m.scheduled = true
                // Backdate by one frame so the very first frame gets a real time step.
                m.lastFrameAt = SystemClock.uptimeMillis() - 25
                m.map.postOnAnimation(m.frame)
            }
        }

        // Show a short note when a reroute has finished, then work out whether
        // one is still in progress: the phone flags "rerouting", or the user
        // tapped Reroute less than 20 s ago.
        run {
            val seq = d.optInt("rerouteSeq", 0)
            val result = d.optString("rerouteResult")
            // The note needs the sequence to rise. A drop, or a negative seen value, only resyncs
            // `seenRerouteSeq` without showing anything.
            val sealed = if (seenRerouteSeq < 0) false else seq > seenRerouteSeq
            val isNew = seq != seenRerouteSeq
            seenRerouteSeq = seq
            if (isNew && sealed && result.isNotEmpty()) {
                rerouteNote = getString(
                    when (result) {
                        "new" -> R.string.reroute_new
                        "same" -> R.string.reroute_same
                        else -> R.string.reroute_failed
                    }
                )
                // The note stays for 5 s. Clearing `rerouteAskedAt` ends the tap window once a
                // result arrives.
                rerouteNoteUntil = SystemClock.elapsedRealtime() + 5000
                rerouteAskedAt = 0L
            }
        }
        run {
            val now = SystemClock.elapsedRealtime()
            // A value of 0 means no reroute was asked. Otherwise a tap counts for 20 s.
            val askedRecently = if (rerouteAskedAt <= 0) false else now - rerouteAskedAt < 20_000
            val fetching = d.optBoolean("rerouting")
            val active = navigating && (fetching || askedRecently)
            reroutingNow = active
            // Leaving navigation drops any pending reroute request.
            if (!navigating) rerouteAskedAt = 0
        }

        // Maneuver banner: a real turn icon while guiding, a destination marker
        // once you've arrived, and the recenter icon while a reroute is being fetched.
        val step = d.optJSONObject("step")
        val arrived = d.optBoolean("arrived")
        if (arrived) {
            showBanner(R.drawable.ic_destination, "", getString(R.string.arrived))
        } else if (navigating && d.optBoolean("rerouting")) {
            showBanner(R.drawable.ic_recenter, "", getString(R.string.rerouting))
        } else if (navigating && step != null) {
            val type = step.optString("type")
            val modifier = step.optString("modifier").ifEmpty { null }
            val icon = iconFor(type, modifier)
            val dist = distanceText(step.optDouble("distanceM"))
            val cue = step.optString("cue")
            showBanner(icon, dist, cue)
        } else turnBanner.visibility = View.GONE

        // Compact turn chip, never once arrived.
        miniTurn.visibility = View.GONE
        if (navigating && step != null && !d.optBoolean("arrived")) {
            turnChip.visibility = View.VISIBLE
            val type = step.optString("type")
            val modifier = step.optString("modifier").ifEmpty { null }
            val icon = iconFor(type, modifier)
            // The tag caches the icon resource, so the drawable is set only when the maneuver icon
            // changes.
            if (turnChip.tag != icon) { turnChip.tag = icon; turnChipIcon.setImageResource(icon) }
            setTextIfChanged(turnChipText, distanceText(step.optDouble("distanceM")))
        } else turnChip.visibility = View.GONE

        // Bold arrival clock followed by the smaller, dimmed time and distance left.
        val etaChip = findViewById<TextView>(R.id.etaChip)
        if (navigating && !d.optBoolean("arrived") && d.has("etaMillis")) {
            val tf = android.text.format.DateFormat.getTimeFormat(this)
            tf.timeZone = phoneZone
            val clock = tf.format(java.util.Date(d.optLong("etaMillis")))
            val rest = "  ·  ${durationText(d.optDouble("remainingS"))}  ·  ${distanceText(d.optDouble("remainingM"))}"
            val span = android.text.SpannableString(clock + rest)
            span.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                0, clock.length, 0)
            span.setSpan(android.text.style.RelativeSizeSpan(0.8f),
                clock.length, clock.length + rest.length, 0)
            span.setSpan(android.text.style.ForegroundColorSpan(
                androidx.core.content.ContextCompat.getColor(this, R.color.text_dim)),
                clock.length, clock.length + rest.length, 0)
            // Only the plain text is compared, so a change in styling alone won't reapply the
            // span.
            if (etaChip.text.toString() != span.toString()) etaChip.text = span
            etaChip.visibility = View.VISIBLE
        } else etaChip.visibility = View.GONE

        // Both action buttons start hidden; only the route preview below shows them.
        navSecondary.visibility = View.GONE
        navAction.visibility = View.GONE

        // Stop button while navigating; the reroute and voice buttons follow it.
        navStop.visibility = if (navigating) View.VISIBLE else View.GONE
        // The reroute and voice buttons mirror the stop button. Toolbars are resized only when
        // that visibility actually changes.
        if (navReroute.visibility != navStop.visibility) {
            navReroute.visibility = navStop.visibility
            navVoice.visibility = navStop.visibility
            // The buttons shown changed, so resize the toolbars.
            sizeToolbars(mapPane.height)
        }

        // Honor the phone voice toggle from the latest state snapshot. Don't
        // override what the driver just tapped (within a few seconds of the
        // tap) — we want the snappy button-feedback to be the truth.
        if (SystemClock.elapsedRealtime() - voiceTappedAt > 3000) {
            val remoteVoice = d.optBoolean("voice", true)
            if (remoteVoice != voiceOn) { voiceOn = remoteVoice; showVoice() }
            service.voiceOff = !voiceOn
            // Speech is stopped on the service's main handler rather than directly here.
            if (service.voiceOff) service.main.post { service.tts?.stop() }
        }

        // Status line: ETA, distance and duration while navigating, the
        // destination summary for a route preview, otherwise a prompt.
        if (navigating) {
            val tf = android.text.format.DateFormat.getTimeFormat(this)
            tf.timeZone = phoneZone
            val eta = tf.format(java.util.Date(d.optLong("etaMillis")))
            setTextIfChanged(navText, getString(
                R.string.eta, eta, distanceText(d.optDouble("remainingM")), durationText(d.optDouble("remainingS"))))
        } else if (hasRoute) {
            val name = dest?.optString("name") ?: ""
            setTextIfChanged(navText,
                getString(R.string.to_destination, name) + "\n" +
                distanceText(d.optDouble("routeDistanceM")) + " · " + durationText(d.optDouble("routeDurationS")))
            navAction.visibility = View.VISIBLE
            navSecondary.visibility = View.VISIBLE
        } else setTextIfChanged(navText,
            getString(if (d.optBoolean("hasLocation")) R.string.where_to else R.string.waiting_for_gps))
        // A single invalidate at the end covers the route, destination and night changes made
        // above.
        map.invalidate()
    }

}
