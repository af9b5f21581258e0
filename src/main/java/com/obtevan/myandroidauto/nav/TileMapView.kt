/*
 * Shows a map built from square 256 px tiles in Web Mercator world pixels. Touch input changes the
 * shared MapRenderer state directly: center, zoom, smooth scale and rotation. Every frame is then
 * drawn only from that state. onTouchEvent passes each event to a scale detector, follows the
 * two-finger twist angle, and pans with one finger. onDraw places the renderer center at the
 * anchor pivot and finds which tiles the rotated, scaled viewport covers. It then draws tiles
 * (requesting missing ones or drawing an ancestor in their place), the culled route parts, the
 * destination and the location. The renderer width and height come from onSizeChanged.
 */
package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Map view drawing [MapRenderer]'s tiles, route and location. Panning, pinch-zooming and
 * two-finger rotation move the map locally; frames are redrawn from the renderer state.
 */
class TileMapView(context: Context, attrs: AttributeSet?) :
    View(context, attrs) {

    /** Called when the user starts panning the map. */
    var onUserPan: (() -> Unit)? = null
    /** Called when the user starts twisting with two fingers. */
    var onUserRotate: (() -> Unit)? = null

    /** The tile URL source, by zoom and tile coordinates. */
    @Volatile
    var tileUrl: (zoom: Int, tileX: Int, tileY: Int) -> String = TileCache.OSM_TILES

    /**
     * The tile-source lambda reads tileUrl each time it is called, so a newly assigned source
     * applies to later requests without rebuilding the renderer. The second callback uses
     * postInvalidate, which may be called from any thread.
     */
    val renderer = MapRenderer(context, { z, x, y -> tileUrl(z, x, y) }, { postInvalidate() })
    /**
     * Last touch position of a one-finger pan, in view pixels; it moves only once panning has
     * started.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * dragging turns true once the finger passes the slop. pinched stays true after any
     * multi-touch until the next ACTION_DOWN, so the finger left behind after a pinch does not
     * pan.
     */
    private var dragging = false
    private var pinched = false
    private var twisting = false
    /**
     * Angle in degrees of the line from pointer 0 to pointer 1, used as the reference for the next
     * twist step.
     */
    private var twistAngle = 0f

    /** Pinch scales smoothly; past about 1.41x or 0.71x the zoom level changes instead. */
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Growth beyond the limits is folded into whole zoom levels. For example, scale 1.3 times
        // a factor of 1.2 gives 1.56 at zoom 10, which becomes zoom 11 with scale 0.78. At zoom 3
        // the lower clamp is 1 and at zoom 18 the upper clamp is 1, so the map cannot shrink or
        // grow past those levels.
        override fun onScale(d: ScaleGestureDetector): Boolean {
            var scale = renderer.scale * d.scaleFactor
            while (scale >= 1.41f && renderer.zoom < 18) {
                renderer.zoom += 1; scale /= 2f
            }
            while (scale <= 0.71f && renderer.zoom > 3) {
                renderer.zoom -= 1; scale *= 2f
            }
            renderer.scale = scale.coerceIn(
                if (renderer.zoom <= 3) 1f else 0.71f,
                if (renderer.zoom >= 18) 1f else 1.41f,
            )
            invalidate(); return true
        }
        // Snaps back to the whole zoom level reached when the pinch ends.
        override fun onScaleEnd(d: ScaleGestureDetector) { renderer.scale = 1f; invalidate() }
    })

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // onDraw uses these to take the four screen corners when it works out the visible tiles.
        renderer.width = w; renderer.height = h
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaler.onTouchEvent(e)
        if (e.pointerCount >= 2) {
            // Angle of pointer 1 relative to pointer 0, in degrees in the range -180 to 180.
            val angle = Math.toDegrees(
                atan2((e.getY(1) - e.getY(0)).toDouble(), (e.getX(1) - e.getX(0)).toDouble())
            ).toFloat()
            when (e.actionMasked) {
                MotionEvent.ACTION_POINTER_DOWN -> {
                    twistAngle = angle
                    twisting = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Start rotating only once the fingers have turned past a threshold, so a
                    // pinch alone does not rotate the map.
                    val delta = (((angle - twistAngle) % 360f + 540f) % 360f) - 180f
                    // delta is wrapped into -180 to 180 even though Kotlin % keeps the sign. For
                    // example, angle -175 minus reference 170 gives -345, then 195 after adding
                    // 540, then 195 mod 360, minus 180 gives 15.
                    if (!twisting) {
                        if (abs(delta) > 12f) {
                            twisting = true
                            twistAngle = angle
                            onUserRotate?.invoke()
                        }
                    } else {
                        // The map turns against the fingers, and the result is kept in 0 to 360.
                        // For example, rotation 5 and delta 10 give -5, which becomes 355.
                        // Resetting the reference makes each move apply only its own step.
                        renderer.rotation = (((renderer.rotation - delta) % 360f) + 360f) % 360f
                        twistAngle = angle
                        invalidate()
                    }
                }
            }
        }
        // While pinching or while more than one finger is down, the event is consumed before the
        // pan code runs.
        if (scaler.isInProgress || e.pointerCount > 1) {
            pinched = true; return true
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = e.x; lastY = e.y; dragging = false; pinched = false }
            MotionEvent.ACTION_MOVE -> {
                if (pinched) return true
                val rawDx = lastX - e.x; val rawDy = lastY - e.y
                // The 12 px slop is measured as |dx| + |dy| from the down point, because lastX and
                // lastY are not updated until panning starts.
                if (!dragging && abs(rawDx) + abs(rawDy) <= 12f) return true
                if (!dragging) onUserPan?.invoke()
                dragging = true
                // Undo the map rotation so the map moves with the finger whatever the bearing.
                val a = Math.toRadians(renderer.rotation.toDouble())
                // Rotates the drag vector by the bearing to turn screen movement into unrotated
                // world-pixel movement.
                val ux = rawDx * cos(a) - rawDy * sin(a)
                val uy = rawDx * sin(a) + rawDy * cos(a)
                val nx = worldX(renderer.center.lon, renderer.zoom) + ux
                val ny = worldY(renderer.center.lat, renderer.zoom) + uy
                // n is the width of the whole world in pixels at this zoom. The two lines below
                // are the inverse Mercator projection: for example, ny = n/2 gives sinh(0), so
                // latitude 0, and nx = n/2 gives longitude 0.
                val n = 2.0.pow(renderer.zoom.toDouble()) * 256.0
                renderer.center = LatLng(
                    Math.toDegrees(atan(sinh(PI - 2.0 * PI * ny / n))),
                    nx / n * 360.0 - 180.0,
                )
                lastX = e.x; lastY = e.y
                invalidate()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val r = renderer
        val visible = r.visible()
        // Number of tiles along each axis at this zoom, used to wrap columns and to reject rows
        // past a pole.
        val n = 1 shl r.zoom
        // The zoom and rotation pivot is the renderer's anchor point.
        val cx = visible.exactCenterX().toDouble()
        val cy = (visible.top + visible.height() * r.anchorY).toDouble()
        // Screen position of world pixel 0, rounded so that tile edges fall on whole pixels. The
        // renderer center then lands on (cx, cy).
        val originX = floor(cx - worldX(r.center.lon, r.zoom) + 0.5)
        val originY = floor(cy - worldY(r.center.lat, r.zoom) + 0.5)
        // Project points into unrotated screen space. They are only valid inside the canvas
        // transform set up below.
        fun sx(p: LatLng) = (worldX(p.lon, r.zoom) + originX).toFloat()
        fun sy(p: LatLng) = (worldY(p.lat, r.zoom) + originY).toFloat()
        // The background is painted even when nothing else is drawn.
        canvas.drawColor(if (r.night) 0xFF14171B.toInt() else 0xFFE8E4DC.toInt())

        // With neither a location nor a route, only the attribution is drawn.
        if (r.location != null || r.route != null) {
            // The viewport is covered after rotating and scaling about the pivot, so take the
            // bounds of all four screen corners.
            val bearingRad = Math.toRadians(r.rotation.toDouble())
            val cosBearing = cos(bearingRad)
            val sinBearing = sin(bearingRad)
            val inverseScale = 1.0 / r.scale
            var minWorldX = Double.MAX_VALUE; var maxWorldX = -Double.MAX_VALUE
            var minWorldY = Double.MAX_VALUE; var maxWorldY = -Double.MAX_VALUE
            for (i in 0 until 4) {
                // Bit 0 of i selects the left or right edge and bit 1 the top or bottom edge, so
                // the four values of i give the four corners.
                val sx2 = (if (i and 1 == 0) 0 else r.width) - cx
                val sy2 = (if (i and 2 == 0) 0 else r.height) - cy
                // Inverse rotation and scale about the pivot, so that these bounds match what the
                // canvas shows after rotate and scale.
                val worldDx = (sx2 * cosBearing - sy2 * sinBearing) * inverseScale
                val worldDy = (sx2 * sinBearing + sy2 * cosBearing) * inverseScale
                val worldX = cx + worldDx; val worldY = cy + worldDy
                minWorldX = minOf(minWorldX, worldX); maxWorldX = maxOf(maxWorldX, worldX)
                minWorldY = minOf(minWorldY, worldY); maxWorldY = maxOf(maxWorldY, worldY)
            }
            canvas.save()
            // Rotate and scale about the anchor point.
            if (r.rotation != 0f) canvas.rotate(-r.rotation, visible.exactCenterX(), cy.toFloat())
            if (r.scale != 1f) canvas.scale(r.scale, r.scale, visible.exactCenterX(), cy.toFloat())
            // Tile indices relative to the origin. For example, an offset of -10 px gives
            // floor(-0.039) = -1, so a partly visible column is still drawn.
            val minTileX = kotlin.math.floor((minWorldX - originX) / 256).toInt()
            val maxTileX = kotlin.math.floor((maxWorldX - originX) / 256).toInt()
            val minTileY = kotlin.math.floor((minWorldY - originY) / 256).toInt()
            val maxTileY = kotlin.math.floor((maxWorldY - originY) / 256).toInt()

            for (ty in minTileY..maxTileY) {
                if (ty !in 0 until n) continue // past a pole: nothing to draw
                val tileDstTop = (originY + ty * 256).toFloat()
                val tileDstBottom = (originY + (ty + 1) * 256).toFloat()
                for (tx in minTileX..maxTileX) {
                    // Columns wrap, so the world repeats east and west. For example, with n = 8,
                    // tx = -1 fetches tile 7 but draws it at column -1.
                    val wx = ((tx % n) + n) % n // wrap east-west
                    val tileDstLeft = (originX + tx * 256).toFloat()
                    val tileDstRight = (originX + (tx + 1) * 256).toFloat()
                    r.tileDst.set(tileDstLeft, tileDstTop, tileDstRight, tileDstBottom)
                    val tiles = r.tiles
                    val zoom = r.zoom
                    // The key includes the style, so tiles from another style are never reused.
                    val key = tiles.style + "/" + TileMath.key(zoom, wx, ty)
                    val cached = tiles.memory[key]
                    val covering = if (cached != null) cached else {
                        // The backoff check and the insert are done under one lock, so each key
                        // starts at most one download. add returns false if the key is already in
                        // flight.
                        val start = synchronized(tiles.inFlight) {
                            val backedOff = tiles.failedUntil[key]?.let { System.currentTimeMillis() < it } == true
                            !backedOff && tiles.inFlight.add(key)
                        }
                        if (start) {
                            tiles.downloads.execute { tiles.download(key, zoom, wx, ty) }
                        }
                        null
                    }
                    if (covering != null) canvas.drawBitmap(covering, null, r.tileDst, r.tilePaint)
                    else {
                        // Until this tile arrives, paint the nearest cached ancestor scaled up and
                        // cropped to the sub-quadrant it covers.
                        for (dz in 1 until 3) {
                            // Tries the parent and then the grandparent. For example, tile (5, 9)
                            // at zoom 12 with dz 1 uses (2, 4) at zoom 11 with sub 128 and source
                            // offset (128, 128), which is the bottom-right quadrant.
                            val az = r.zoom - dz; if (az < 0) break
                            val ancestor = tiles.memory[tiles.style + "/" + TileMath.key(az, wx shr dz, ty shr dz)] ?: continue
                            val sub = 256 shr dz
                            val sx2 = (wx and ((1 shl dz) - 1)) * sub
                            val sy2 = (ty and ((1 shl dz) - 1)) * sub
                            r.tileSrc.set(sx2, sy2, sx2 + sub, sy2 + sub)
                            canvas.drawBitmap(ancestor, r.tileSrc, r.tileDst, r.tilePaint)
                            break
                        }
                    }
                }
            }
            // A route needs at least two points to form a segment.
            val route = r.route?.takeIf { it.size >= 2 }
            if (route != null) {
                // The projection is cached by route identity and zoom, so a new list object with
                // the same points is projected again.
                if (route !== r.routeFor || r.zoom != r.routeZoom) {
                    r.routeFor = route; r.routeZoom = r.zoom
                    // Project the route to world pixels once per route and zoom level.
                    val n = 256.0 * (1 shl r.zoom)
                    r.routeXs = DoubleArray(route.size) { n * ((route[it].lon + 180.0) / 360.0) }
                    r.routeYs = DoubleArray(route.size) {
                        // Latitude is clamped to the Mercator limit so that tan and ln stay finite
                        // at the poles.
                        val latRad = Math.toRadians(route[it].lat.coerceIn(-85.0511, 85.0511))
                        n * ((1 - ln(1 / cos(latRad) + tan(latRad)) / PI) / 2)
                    }
                }
                // Cull against the visible bounds, widened by the outline width.
                val outline = r.routeOutline
                val margin = outline.strokeWidth
                // The culling box is shifted by originX and originY into the same world-pixel
                // space as routeXs and routeYs.
                val minX = minWorldX - originX - margin; val maxX = maxWorldX - originX + margin
                val minY = minWorldY - originY - margin; val maxY = maxWorldY - originY + margin
                val lastPoint = r.routeXs.size - 1
                // routeParts are the point indices where each part starts, and 1 is added because
                // a segment ends at each index starting from 1. For example, 10 points with parts
                // [5] give starts [1, 5]: indices 1..4 and then 5..9. The segment from point 4 to
                // point 5 uses the second part's colours.
                val partStarts = (listOf(1) + r.routeParts.sorted()).distinct()
                var part = 0
                for (i in partStarts.indices) {
                    val first = partStarts[i]
                    val end = if (i + 1 < partStarts.size) minOf(partStarts[i + 1] - 1, lastPoint) else lastPoint
                    // An empty part still advances part, so colours stay tied to the part index.
                    if (end < first) { part++; continue }
                    // Emit segments, skipping points closer than 2 px to the last kept one.
                    var previousWorldX = r.routeXs[first - 1]
                    var previousWorldY = r.routeYs[first - 1]
                    var outN = 0
                    for (index in first..end) {
                        val worldX = r.routeXs[index]; val worldY = r.routeYs[index]
                        // Thinning never skips the last point of a part. A skipped point does not
                        // move previous, so the distance is measured from the last kept point.
                        if (index < end && abs(worldX - previousWorldX) < 2 && abs(worldY - previousWorldY) < 2) continue
                        // Segments touching the buffered box are kept whole.
                        val insideX = !(maxOf(previousWorldX, worldX) < minX || minOf(previousWorldX, worldX) > maxX)
                        val insideY = !(maxOf(previousWorldY, worldY) < minY || minOf(previousWorldY, worldY) > maxY)
                        val isInside = insideX && insideY
                        if (isInside) {
                            // The shared buffer grows by doubling, and outN starts again at zero
                            // for each part.
                            if (outN + 4 > r.lines.size) r.lines = r.lines.copyOf(r.lines.size * 2)
                            r.lines[outN++] = (previousWorldX + originX).toFloat(); r.lines[outN++] = (previousWorldY + originY).toFloat()
                            r.lines[outN++] = (worldX + originX).toFloat(); r.lines[outN++] = (worldY + originY).toFloat()
                        }
                        previousWorldX = worldX; previousWorldY = worldY
                    }
                    if (outN != 0) {
                        // Each part gets its own colour pair.
                        val (outlineColour, fill) = MapRenderer.PART_COLOURS[part % MapRenderer.PART_COLOURS.size]
                        outline.color = outlineColour
                        r.routeLine.color = fill
                        // The outline is drawn first so the fill lies on top of it.
                        canvas.drawLines(r.lines, 0, outN, outline); canvas.drawLines(r.lines, 0, outN, r.routeLine)
                    }
                    part++
                }
                // Restores the first part's colours so the paints do not keep the last part's
                // colours.
                r.routeOutline.color = MapRenderer.PART_COLOURS[0].first
                r.routeLine.color = MapRenderer.PART_COLOURS[0].second
            }
            r.destination?.let { target ->
                canvas.drawCircle(sx(target), sy(target), 14f, r.destinationFill)
                canvas.drawCircle(sx(target), sy(target), 14f, r.ring)
            }
            r.location?.let { position ->
                val px = sx(position); val py = sy(position)
                r.bearing?.let { heading ->
                    canvas.save(); canvas.rotate(heading, px, py)
                    // The same path object is reused on every frame.
                    r.path.rewind()
                    r.path.moveTo(px, py - 36f); r.path.lineTo(px - 12f, py - 12f); r.path.lineTo(px + 12f, py - 12f)
                    r.path.close(); canvas.drawPath(r.path, r.locationFill); canvas.restore()
                }
                canvas.drawCircle(px, py, 16f, r.locationFill); canvas.drawCircle(px, py, 16f, r.ring)
            }
            // Matches the save before the map transform, so the attribution is drawn without
            // rotation or scale.
            canvas.restore()
            r.drawAttribution(canvas, visible)
        } else {
            r.drawAttribution(canvas, visible)
        }
    }
}
