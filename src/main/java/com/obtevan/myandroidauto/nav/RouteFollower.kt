package com.obtevan.myandroidauto.nav

import kotlin.math.cos
import kotlin.math.hypot

/**
 * Fix-to-route matching over the route's cumulative arc length: places a
 * point ON the route and reports how far along it lies.
 */
class RouteFollower(points: List<LatLng>) {
    val points: List<LatLng> = points
    // Planar metres at the route's first latitude: lon is scaled by cos(lat)
    // so x and y share one metre scale.
    val kx: Double
    val xs: DoubleArray
    val ys: DoubleArray

    /** Cumulative metre offsets along the route; cum[last] = full length. */
    val cumulative: DoubleArray

    class Fix(val index: Int, val alongM: Double, val offM: Double)

    init {
        /**
         * 111320 m per degree of latitude; longitude shrinks by cos(lat), e.g. at 60° kx = 55660.
         * An empty route falls back to the equator.
         */
        this.kx = 111320.0 * cos(
            Math.toRadians(points.firstOrNull()?.lat ?: 0.0)
        )
        this.xs = DoubleArray(this.points.size) { i -> this.points[i].lon * this.kx }
        this.ys = DoubleArray(this.points.size) { i ->
            this.points[i].lat * 111320.0
        }
        /**
         * cumulative[0] stays 0, and repeated consecutive points add zero-length steps.
         */
        this.cumulative = DoubleArray(this.points.size).also { c ->
            for (i in 1 until this.points.size) c[i] = c[i - 1] + hypot(
                (this.xs[i] - this.xs[i - 1]), (this.ys[i] -
                        this.ys[i - 1])
            )
        }
    }

    fun pointAt(alongM: Double): Pair<Double, Double> {
        // An empty route has no point to interpolate: its origin stands in.
        if (points.isEmpty()) return Pair(0.0, 0.0)
        val d = alongM.coerceIn(0.0, cumulative.lastOrNull() ?: 0.0)
        var lo = 0
        var hi = points.size - 1
        // Keeps cumulative[lo] <= d <= cumulative[hi]. For example, cumulative [0, 100, 250] and d
        // = 175 end with lo = 1, hi = 2 and f = 0.5.
        while (hi - lo > 1) {
            // Parsed as (lo + hi) ushr 1, since infix calls bind looser than +. The unsigned shift
            // keeps the midpoint non-negative.
            val mid = lo + hi ushr 1
            if (cumulative[mid] <= d) lo = mid else hi = mid
        }
        val span = cumulative[hi] - cumulative[lo]
        // A zero-length span returns its start point instead of dividing by zero.
        val f = if (span > 0.0) (d - cumulative[lo]) / span else 0.0
        return Pair(
            xs[lo] + (xs[hi] - xs[lo]) * f,
            ys[lo] + (ys[hi] - ys[lo]) * f
        )
    }

    /**
     * Nearest projection of a metre point onto the route within [from, to]:
     * scans the windowed segments [from]..[to] and returns the best hit placed
     * back at absolute cumulative offsets.
     */
    fun search(x: Double, y: Double, from: Int, to: Int): Fix {
        var by = Double.MAX_VALUE
        var bestIndex = from
        var bestT = 0.0
        var i = from
        // Each step reads point i + 1, so to must be at most points.size - 2.
        while (i <= to) {
            val dx = xs[i + 1] - xs[i]
            val dy = ys[i + 1] - ys[i]
            val len2 = dx * dx + dy * dy
            // A zero-length segment uses its start point.
            val t = if (len2 == 0.0) 0.0
            else (((x - xs[i]) * dx + (y - ys[i]) * dy) / len2).coerceIn(
                0.0,
                1.0
            )
            val d = hypot(x - (xs[i] + t * dx), y - (ys[i] + t * dy))
            if (d < by) {
                by = d
                bestIndex = i
                bestT = t
            }
            i++
        }
        // For example, cumulative[bestIndex] = 100, cumulative[bestIndex + 1] = 250 and bestT = 0.4 give alongM =
        // 160.
        val off = cumulative[bestIndex] + bestT * (cumulative[bestIndex + 1] - cumulative[bestIndex])
        return Fix(bestIndex, off, by)
    }
}
