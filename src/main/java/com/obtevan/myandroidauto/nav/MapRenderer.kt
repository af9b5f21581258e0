package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import com.obtevan.kalaamscar.screen.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Canvas drawing for the navigation map: tiles, route, markers and the
 * attribution. Paints, rects and the route [Path] are reused.
 *
 * Mutable render state (camera, viewport, route, location…) is plain fields
 * the owner sets before drawing.
 */
class MapRenderer(
    context: Context,
    tileUrl: (z: Int, x: Int, y: Int) -> String,
    private val onTileLoaded: (() -> Unit)?,
) {
    // Tile arrivals are forwarded to the owner's callback, if any.
    val tiles = TileCache(context, { onTileLoaded?.invoke() }, tileUrl)

    // Map state (WGS-84 center + integer zoom) and the surface size, set by
    // the owner before drawing.
    var center = LatLng(0.0, 0.0)
    /**
     * Integer zoom: the world is 256·2^zoom pixels wide, so each step doubles every projected
     * distance.
     */
    var zoom = 15
    var width = 0
    var height = 0
    var rotation = 0f
    var night = false

    /** Visible part of the surface, in surface pixels; null or empty = the whole surface. */
    var visibleArea: Rect? = null

    /** Vertical anchor, as a fraction of the visible height from the top. */
    var anchorY = 0.5f

    /** Render scale (1 = native). */
    var scale = 1f

    /** Current position, drawn as a blue dot when present. */
    var location: LatLng? = null

    /** Compass heading in degrees (0 = north); null for a static marker. */
    var bearing: Float? = null
    var destination: LatLng? = null
    var route: List<LatLng>? = null
    var routeFor: List<LatLng>? = null

    /** Point indices where the route's coloured parts start (each at least 1). */
    val routeParts: List<Int> = emptyList()

    val alternatives: List<LatLng> = emptyList()

    // Paints, all reused. Route outline and line use the first PART_COLOURS pair.
    internal val routeOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = COLOR_ROUTE_HALO
        style = Paint.Style.STROKE
        strokeWidth = 14f
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Paint(routeOutline) copies style, join and cap, so only colour and width change here. The 8
     * px line on the 14 px outline leaves a 3 px border on each side.
     */
    internal val routeLine = Paint(routeOutline).apply {
        color = COLOR_ROUTE_NAV
        strokeWidth = 8f
    }

    // Alternative routes: grey halo and grey line, both derived from the outline.
    private val altHalo = Paint(routeOutline).apply {
        color = 0xFF6B7A88.toInt()
        strokeWidth = 12f
    }
    private val altLine = Paint(routeOutline).apply {
        color = 0xFFAEB9C4.toInt()
        strokeWidth = 7f
    }

    internal val locationFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1E88E5.toInt() }
    internal val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    internal val destinationFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD32F2F.toInt() }
    private val attributionText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF333333.toInt()
        textSize = 22f
    }
    private val attributionBackground = Paint().apply { color = COLOR_ATTRIBUTION_BG }
    private val attribution = context.getString(R.string.map_attribution)
    internal val path = Path()
    /**
     * Bitmap filtering smooths tiles drawn at a size other than their own, e.g. when scale is not
     * 1.
     */
    internal val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    internal val tileSrc = Rect()
    internal val tileDst = RectF()

    // Cached screen projection of the route; routeZoom = -1 means nothing projected yet.
    internal var routeZoom = -1
    internal var routeXs = DoubleArray(0)
    internal var routeYs = DoubleArray(0)
    /**
     * 256 floats hold 64 segments per batch.
     */
    internal var lines = FloatArray(256) // scratch for batched drawLines (4 floats/seg)

    fun drawAttribution(canvas: Canvas, vp: Rect) {
        // Colours are reset on every call because night can change between frames and these paints
        // are shared.
        attributionText.color = if (night) COLOR_TEXT_NIGHT else 0xFF333333.toInt()
        attributionBackground.color = if (night) COLOR_ATTRIBUTION_BG_NIGHT else COLOR_ATTRIBUTION_BG
        val text = attribution
        // The label is inset 12 px from the visible area's bottom-left corner, so it stays out of
        // any obscured part of the surface.
        val left = vp.left + 12f
        val baseline = vp.bottom - 12f
        val tw = attributionText.measureText(text)
        // The backdrop spans the text height plus 4 px above and 6 px below the baseline, with 6
        // px of side padding. For example, 22 px text that measures 100 px wide gives a 112 × 32
        // px box.
        canvas.drawRect(
            left - 6f,
            baseline - attributionText.textSize - 4f,
            left + tw + 6f,
            baseline + 6f,
            attributionBackground,
        )
        canvas.drawText(text, left, baseline, attributionText)
    }

    // Visible part of the surface; null or empty = the full surface.
    fun visible(): Rect =
        visibleArea?.takeIf { !it.isEmpty } ?: Rect(0, 0, width, height)

    companion object {
        // Outline/line colour pairs, one pair per route part.
        val PART_COLOURS: List<Pair<Int, Int>> = listOf(
            0xFF1A4D8F.toInt() to 0xFF4A90E2.toInt(),
            0xFF8F4A00.toInt() to 0xFFFF9800.toInt(),
            0xFF1B5E20.toInt() to 0xFF4CAF50.toInt(),
            0xFF4A148C.toInt() to 0xFFAB47BC.toInt(),
            0xFF880E4F.toInt() to 0xFFF06292.toInt(),
            0xFF006064.toInt() to 0xFF26C6DA.toInt(),
            0xFF7F6000.toInt() to 0xFFFFD54F.toInt(),
        )

        const val COLOR_ATTRIBUTION_BG = 0xB3FFFFFF.toInt() // white @ 0.70
        const val COLOR_TEXT_NIGHT = 0xFFCCCCCC.toInt()
        const val COLOR_ATTRIBUTION_BG_NIGHT = 0xB3000000.toInt() // black @ 0.70

        // Route outline (dark blue).
        const val COLOR_ROUTE_HALO = 0xFF1A4D8F.toInt()

        // Route line (light blue).
        const val COLOR_ROUTE_NAV = 0xFF4A90E2.toInt()

        fun screenX(renderer: MapRenderer, offset: Double, ll: LatLng): Float {
            // World width in pixels: at zoom 15 that is 256·32768 = 8,388,608, so longitude 0
            // lands at offset + 4,194,304.
            val scale = 256 * 2.0.pow(renderer.zoom)
            return (offset + (ll.lon + 180.0) / 360.0 * scale).toFloat()
        }

        fun screenY(renderer: MapRenderer, offset: Double, ll: LatLng): Float {
            val scale = 256 * 2.0.pow(renderer.zoom)
            // Web-Mercator y; latitude clamped to the projection's limit.
            val lat = ll.lat.coerceIn(-85.0511, 85.0511)
            val rad = Math.toRadians(lat)
            // y is 0 at the top edge, 0.5 at the equator and 1 at the bottom. For example,
            // latitude 0 gives ln(0 + 1) = 0, so y = 0.5.
            val y = (1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2
            return (offset + y * scale).toFloat()
        }
    }
}
