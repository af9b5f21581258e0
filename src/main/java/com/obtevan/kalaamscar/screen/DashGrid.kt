package com.obtevan.kalaamscar.screen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

/**
 * The Dash layout: lays its child panes out as cards, one row of up to three or two rows (columns
 * when taller than wide). [frame], which its builder stacks above it, rounds the cards' corners
 * in the corner colour and rings a card its highlight names. A tap on a card where no button
 * inside takes it reports the pane to the section callback.
 */
class DashGrid(context: Context) : ViewGroup(context) {
    private val density = resources.displayMetrics.density
    private val gap = (8 * density).toInt()
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var cornerColour = 0
    private var highlightOf: ((View) -> Any?)? = null
    private var sectionTapped: ((View) -> Any?)? = null
    private var downX = 0f
    private var downY = 0f
    private var downAt = 0L

    val frame: View = object : View(context) {
        private val corner = Paint(Paint.ANTI_ALIAS_FLAG)
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3 * density }
        private val path = Path().apply { fillType = Path.FillType.EVEN_ODD }
        private val box = RectF()

        override fun onDraw(canvas: Canvas) {
            val radius = 14 * density
            corner.color = cornerColour
            for (i in 0 until this@DashGrid.childCount) {
                val v = this@DashGrid.getChildAt(i)
                if (v.visibility != VISIBLE) continue
                // The frame lies exactly over the grid, so a card's box is the same here.
                box.set(v.left.toFloat(), v.top.toFloat(), v.right.toFloat(), v.bottom.toFloat())
                path.reset()
                path.addRect(box, Path.Direction.CW)
                path.addRoundRect(box, radius, radius, Path.Direction.CW)
                canvas.drawPath(path, corner)
                (highlightOf?.invoke(v) as? Int)?.let { colour ->
                    ring.color = colour
                    box.inset(ring.strokeWidth / 2, ring.strokeWidth / 2)
                    canvas.drawRoundRect(box, radius, radius, ring)
                }
            }
        }
    }

    fun setCornerColour(colour: Int) { cornerColour = colour; frame.invalidate() }

    /** [highlight] gives a pane's ring colour (Int), or null for none. */
    fun setHighlight(highlight: (View) -> Any?) { highlightOf = highlight; frame.invalidate() }

    fun setOnSection(onSection: (View) -> Any?) { sectionTapped = onSection }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val w = MeasureSpec.getSize(widthSpec)
        val h = MeasureSpec.getSize(heightSpec)
        setMeasuredDimension(w, h)
        cards(w, h) { v, l, t, r, b ->
            v.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        cards(r - l, b - t) { v, cl, ct, cr, cb -> v.layout(cl, ct, cr, cb) }
        frame.invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // A redraw of the grid (a new state) may change the highlight.
        frame.invalidate()
    }

    private inline fun cards(w: Int, h: Int, place: (View, Int, Int, Int, Int) -> Unit) {
        val shown = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }
        if (shown.isEmpty()) return
        val wide = w >= h
        val along = if (wide) w else h
        val across = if (wide) h else w
        val lines = if (shown.size <= 3) 1 else 2
        val perLine = (shown.size + lines - 1) / lines
        val thick = ((across - gap * (lines + 1)) / lines).coerceAtLeast(0)
        shown.forEachIndexed { i, v ->
            val line = i / perLine
            // A shorter last line stretches its cards over the whole length.
            val inLine = minOf(perLine, shown.size - line * perLine)
            val long = ((along - gap * (inLine + 1)) / inLine).coerceAtLeast(0)
            val s = gap + (i % perLine) * (long + gap)
            val q = gap + line * (thick + gap)
            if (wide) place(v, s, q, s + long, q + thick) else place(v, q, s, q + thick, s + long)
        }
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        var card: View? = null
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; downAt = e.eventTime }
            MotionEvent.ACTION_UP -> if (abs(e.x - downX) + abs(e.y - downY) < slop &&
                e.eventTime - downAt < ViewConfiguration.getLongPressTimeout()) {
                card = (childCount - 1 downTo 0).map { getChildAt(it) }.firstOrNull {
                    it.visibility == VISIBLE && e.x >= it.left && e.x < it.right && e.y >= it.top && e.y < it.bottom
                }?.takeIf { !takesTap(it, e.x - it.left, e.y - it.top) }
            }
        }
        // A tap that picks a card ends as cancelled for the views inside, so a pane's own tap does not run too.
        val cancel = card?.let { MotionEvent.obtain(e).apply { action = MotionEvent.ACTION_CANCEL } }
        super.dispatchTouchEvent(cancel ?: e)
        cancel?.recycle()
        card?.let { sectionTapped?.invoke(it) }
        // The grid keeps the gesture so it sees the release.
        return true
    }

    /** Whether a clickable view inside [v] lies under ([x], [y]), in [v]'s coordinates. */
    private fun takesTap(v: View, x: Float, y: Float, card: View = v): Boolean {
        if (v !is ViewGroup) return false
        for (i in v.childCount - 1 downTo 0) {
            val c = v.getChildAt(i)
            if (c.visibility != VISIBLE || x < c.left || x >= c.right || y < c.top || y >= c.bottom) continue
            // One that fills the card inside its padding is the card's face (the clock, the OBD tiles), not a button.
            if (c.isClickable || c.isLongClickable) return c.width < card.width - card.paddingLeft - card.paddingRight ||
                c.height < card.height - card.paddingTop - card.paddingBottom
            if (takesTap(c, x - c.left, y - c.top, card)) return true
        }
        return false
    }
}
