package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.RouteFollower
import com.obtevan.myandroidauto.nav.TileMapView
import kotlin.math.abs
import kotlin.math.atan2

/**
 * The map's frame loop: each frame glides the shown place from the last fix [from] to the new
 * one [to], keeps it on the route while navigating, turns the heading smoothly, sets the
 * renderer's location and bearing and, while [following], the centre (heading-up while
 * navigating, north-up otherwise). Set by CarActivity.renderNav and setFollowing.
 */
class MapMotion(val map: TileMapView) {
    var navigating = false
    var gpsBearing: Float? = null
    var speedKmh = 0.0
    var followerFor: List<LatLng>? = null
    var follower: RouteFollower? = null
    var from: LatLng? = null
    var to: LatLng? = null
    var lastFixAt = 0L
    var glideMs = 1000L
    var glideStartAt = 0L
    var scheduled = false
    var lastFrameAt = 0L
    var following = true
    private var shownBearing: Float? = null

    /** The glided place at [now] (uptime ms), or null without a fix. */
    fun shownLocation(now: Long): LatLng? {
        val b = to ?: return null
        val a = from ?: return b
        val t = if (glideMs <= 0L) 1.0 else ((now - glideStartAt).toDouble() / glideMs).coerceIn(0.0, 1.0)
        return LatLng(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
    }

    val frame: Runnable = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            val dt = (now - lastFrameAt).coerceIn(1L, 250L)
            lastFrameAt = now
            var place = shownLocation(now)
            // The GPS heading is noise when standing still, so the last one is kept then.
            var target = if (speedKmh >= 3.0 || shownBearing == null) gpsBearing else shownBearing
            // While navigating, a place within 40 m of the route is drawn on it, heading along it.
            val f = follower
            if (navigating && f != null && place != null) {
                val fix = f.search(place.lon * f.kx, place.lat * 111320.0, 0, f.points.size - 2)
                if (fix.offM < 40.0) {
                    val (x, y) = f.pointAt(fix.alongM)
                    place = LatLng(y / 111320.0, x / f.kx)
                    val dx = f.xs[fix.index + 1] - f.xs[fix.index]
                    val dy = f.ys[fix.index + 1] - f.ys[fix.index]
                    if (dx != 0.0 || dy != 0.0) target = ((Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0).toFloat()
                }
            }
            // Turn the shown heading the short way, about a fifth of the rest per 40 ms.
            val b = shownBearing
            var turning = false
            shownBearing = if (target == null || b == null) target else {
                val d = ((target - b) % 360f + 540f) % 360f - 180f
                turning = abs(d) > 0.5f
                if (turning) (b + d * (dt / 200f).coerceAtMost(1f) + 360f) % 360f else target
            }
            val r = map.renderer
            r.location = place
            r.bearing = shownBearing
            if (following && place != null) {
                r.center = place
                r.rotation = if (navigating) shownBearing ?: 0f else 0f
            }
            map.invalidate()
            if (turning || now < glideStartAt + glideMs) map.postOnAnimation(this) else scheduled = false
        }
    }
}
