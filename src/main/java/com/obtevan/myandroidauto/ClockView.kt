/*
 * Draws eighteen clock faces on a black canvas, chosen by [design], and for 700 ms after go()
 * blends the outgoing and incoming face in offscreen layers as a zoom, dissolve, fade or slide.
 * Each frame, onDraw builds one Calendar from the system time plus offsetMs in the shared zone and
 * hands it to the face functions, so every part of a frame shows the same instant. All faces share
 * three Paint objects and one scratch Rect; helpers such as centred and fitSize overwrite
 * typeface, size and scale on each call, so a face that sets a shader or transfer mode clears it
 * before finishing. The analogue dials switch on the grey mode when [white] is set, and drawDesign
 * switches it off before returning. A runnable posted while the view is attached and a gesture
 * detector drive redraws and face changes from outside onDraw.
 */
package com.obtevan.myandroidauto

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Renders the clock designs on a Canvas. The time shown is the real clock
 * plus [offsetMs], in [zone] when set.
 */
class ClockView(context: Context) : View(context) {

    /** Draws colours as greys (see [col]). */
    private var mono = false
    var hud = false
        set(value) { field = value; invalidate() }
    /** Smooth seconds: sweep hands and arcs instead of stepping each second. */
    var smooth = false
        set(value) { field = value; invalidate() }
    /** 24-hour time format, read from the device setting. */
    var use24h = DateFormat.is24HourFormat(context)

    /** Called with the new design after a swipe changed it. */
    var onDesignTurned: ((design: Int) -> Unit)? = null
    // Swipes turn the faces (reversed while mirrored) and a tap clicks the view.
    private val swipe = GestureDetector(context, ClockViewSwipeListener(this))

    /**
     * Wall-clock milliseconds that the slide timer counts from; the [playing] setter resets it, so
     * each new play period starts counting from zero.
     */
    internal var lastSlideAt = 0L
    /**
     * Epoch milliseconds of the next alarm. alarmText treats zero or any time at or before now as
     * no alarm, so the badges disappear by themselves once the alarm has passed.
     */
    var alarmAt: Long = 0L
        set(value) { field = value; invalidate() }

    // Redraws each second and, while playing, turns to the next face.
    private val tick = ClockViewTickRunnable(this)
    /** Setting this also restarts the slide timer. */
    var playing = false
        set(value) { field = value; lastSlideAt = System.currentTimeMillis() }
    /** In mono mode, turns a colour into the grey of its brightest channel. */
    fun col(c: Int): Int {
        // Only colours that pass through col turn grey: ray, hand, secondHand, alarmIcon, centred
        // and dateBlock use it, while colours written straight to a Paint keep their hue.
        if (!mono) return c
        // Alpha is kept and every channel takes the brightest one, e.g. 0xFF8E8E93 becomes
        // 0xFF939393.
        val size = maxOf(Color.red(c), Color.green(c), Color.blue(c))
        return Color.argb(Color.alpha(c), size, size, size)
    }

    /**
     * Double modulo wraps negatives as well as overflow into 0..17: -1 gives ((-1 % 18) + 18) % 18
     * = 17, and 18 gives 0, so swiping past either end loops round.
     */
    var design = 0
        set(value) { field = ((value % 18) + 18) % 18; invalidate() }

    /** Draws the analogue dials in greys. */
    var white: Boolean = false
        set(value) { field = value; invalidate() }

    /**
     * Transition style read by onDraw: 0 zoom, 1 cube zoom, 2 dissolve, 3 fade through black, 4 to
     * 6 slides, and any other value slides down.
     */
    private var transition = 0
    /**
     * Face being animated away; -1 means no transition is running, and onDraw sets it back to -1
     * once 700 ms have passed.
     */
    private var fromDesign = -1
    /**
     * Wall-clock start of the running transition, the zero point of onDraw's progress.
     */
    private var transitionAt = 0L

    /** Switches to [next], animating from the current design with [transition]. */
    internal fun go(next: Int, transition: Int) {
        // Captured before [design] is assigned, because that assignment replaces the face the
        // animation starts from. Calling go during a running transition drops the older outgoing
        // face and restarts the clock from whatever face is current.
        fromDesign = design
        this.transition = transition
        transitionAt = System.currentTimeMillis()
        // The setter wraps next into 0..17, so the callback below receives the wrapped value; next
        // = 18 reports 0.
        design = next
        onDesignTurned?.invoke(design)
        // Requests the first animation frame; onDraw keeps requesting frames until the transition
        // ends.
        postInvalidateOnAnimation()
    }

    /**
     * Shared text paint. centred and fitSize overwrite its typeface, size and scale on every call,
     * and centred puts alignment back to LEFT, which the direct drawText calls in dateBlock rely
     * on.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.LEFT }
    /**
     * Shared stroke paint; gauge switches the cap to BUTT for its track and restores ROUND, which
     * every other stroke here expects.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Shared fill paint; the progress bars set a shader and colourDigits a SCREEN transfer mode,
     * and each clears it before the face ends.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch text bounds filled by getTextBounds in centred, fitSize and dateBlock. Inside
     * dateBlock the RectF parameter shadows it, hence this.bounds there.
     */
    private val bounds = Rect()
    /**
     * Typefaces held for the life of the view; designs 7 and 12 create theirs inside each draw
     * call instead.
     */
    private val bold = Typeface.create("sans-serif", Typeface.BOLD)
    private val semibold = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val condensed = Typeface.create("sans-serif-condensed", Typeface.BOLD)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starts the tick runnable once the view has a window to draw into.
        post(tick)
    }

    override fun onDetachedFromWindow() {
        // Drops any pending run of the tick runnable, so no callback fires after the view leaves
        // the window.
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Black goes down first, so the early return for tiny sizes below still leaves a black
        // view.
        canvas.drawColor(Color.BLACK)

        // One Calendar per frame, so every face and both layers of a transition read the same
        // instant; offsetMs shifts every face together.
        val calendar = (zone?.let { Calendar.getInstance(it) } ?: Calendar.getInstance()).apply {
            timeInMillis = System.currentTimeMillis() + offsetMs
        }
        val w = width.toFloat()
        val h = height.toFloat()
        // Faces divide the size into fractions and scale text to it, so views under 10 px on
        // either side are not drawn.
        if (w < 10f || h < 10f) return

        // Linear progress from 0 to 1 over 700 ms after go(); with no transition it is 1 at once.
        // For example, 350 ms in gives 0.5.
        val progress = if (fromDesign < 0) 1f else
            ((System.currentTimeMillis() - transitionAt) / 700f).coerceIn(0f, 1f)
        // Finished or no transition: clearing fromDesign makes later frames skip the blend, and
        // the face is drawn directly.
        if (progress >= 1f) {
            fromDesign = -1
            drawDesign(canvas, design, calendar, w, h)
            // Faces whose hands or arcs read milliseconds when [smooth] is on ask for another
            // frame about 33 ms later, roughly 30 a second. Other faces redraw only when something
            // else invalidates the view.
            if (smooth && (design == 0 || design == 2 || design == 4 || design == 5
                    || design == 6 || design == 13 || design == 16 || design == 17)) postInvalidateDelayed(33)
            return
        }

        // Half-cosine easing, slow at both ends: progress 0.25 gives (1 − cos 45°) / 2 ≈ 0.146,
        // 0.5 gives 0.5 and 1 gives 1.
        val e = (1f - cos(progress * Math.PI).toFloat()) / 2f
        when (transition) {
            // The old face fades out while growing toward 1.3×; the new one fades in while growing
            // from 0.6× to full size.
            0 -> { // zoom
                drawLayer(canvas, w, h, calendar, fromDesign, 1f - e, scale = 1f + 0.3f * e)
                drawLayer(canvas, w, h, calendar, design, e, scale = 0.6f + 0.4f * e)
            }
            // Both faces shrink, the old from 1× to 0.6× and the new from 1.4× to 1×, like moving
            // backwards through them.
            1 -> { // cube zoom (depth dolly)
                drawLayer(canvas, w, h, calendar, fromDesign, 1f - e, scale = 1f - 0.4f * e)
                drawLayer(canvas, w, h, calendar, design, e, scale = 1.4f - 0.4f * e)
            }
            2 -> { // dissolve
                drawLayer(canvas, w, h, calendar, fromDesign, 1f - e)
                drawLayer(canvas, w, h, calendar, design, e)
            }
            3 -> { // fade through black
                // Uses raw progress, not the eased value: the old face fades out over the first
                // 350 ms and the new one fades in over the rest. At progress 0.5 the alpha is 0,
                // drawLayer draws nothing and the frame stays black.
                val newFirst = progress >= 0.5f
                val a = if (newFirst) progress * 2f - 1f else 1f - progress * 2f
                drawLayer(canvas, w, h, calendar, if (newFirst) design else fromDesign, a)
            }
            // Both layers at full alpha. The old face moves out by e·w while the new one arrives
            // from w away, so at e = 0.5 they sit at −w/2 and +w/2.
            4 -> { // slide left
                drawLayer(canvas, w, h, calendar, fromDesign, 1f, dx = -e * w)
                drawLayer(canvas, w, h, calendar, design, 1f, dx = (1f - e) * w)
            }
            // Mirror of slide left, with both offsets negated.
            5 -> { // slide right
                drawLayer(canvas, w, h, calendar, fromDesign, 1f, dx = e * w)
                drawLayer(canvas, w, h, calendar, design, 1f, dx = (1f - e) * -w)
            }
            // Vertical form of slide left, using the height instead of the width.
            6 -> { // slide up
                drawLayer(canvas, w, h, calendar, fromDesign, 1f, dy = -e * h)
                drawLayer(canvas, w, h, calendar, design, 1f, dy = (1f - e) * h)
            }
            else -> { // slide down
                // Transition values 7 and above all end up here.
                drawLayer(canvas, w, h, calendar, fromDesign, 1f, dy = e * h)
                drawLayer(canvas, w, h, calendar, design, 1f, dy = (1f - e) * -h)
            }
        }
        // Keeps frames coming until progress reaches 1 and the branch above clears fromDesign.
        postInvalidateOnAnimation()
    }

    private fun drawLayer(
        canvas: Canvas, w: Float, h: Float, calendar: Calendar, design: Int,
        alpha: Float, dx: Float = 0f, dy: Float = 0f, scale: Float = 1f,
    ) {
        // Nearly transparent layers are skipped, which is what makes the midpoint of fade through
        // black a plain black frame.
        if (alpha <= 0.01f) return
        // Offscreen layer with the given alpha, so a whole face fades as one image rather than
        // each stroke blending separately with the other face.
        val save = canvas.saveLayerAlpha(0f, 0f, w, h, (255 * alpha).toInt().coerceIn(0, 255))
        // Translate comes before scale, and scale pivots on the view centre, so zooms stay centred
        // while slides move the whole face.
        canvas.translate(dx, dy)
        canvas.scale(scale, scale, w / 2f, h / 2f)
        // drawColor fills the layer's whole clip, which translate and scale leave unchanged,
        // before the face is drawn on top.
        canvas.drawColor(Color.BLACK)
        drawDesign(canvas, design, calendar, w, h)
        // Restoring to the saved count drops the transform and composites the layer onto the
        // canvas.
        canvas.restoreToCount(save)
    }

    fun drawDesign(canvas: Canvas, design: Int, calendar: Calendar, w: Float, h: Float) {
        // Dispatch on the face index; 0, and any index not listed, takes the else branch with the
        // plain round dial.
        when (design) {
            1 -> {
                // Wide layout, when width is at least 1.2× height: the square dial is centred at
                // 27% of the width and the date fills the right half. For 1920×720, size =
                // min(720, 960) = 720, so the dial spans x from 158.4 to 878.4.
                if (w >= 1.2f * h) {
                    val size = min(h, w * 0.5f)
                    digitalSquare(canvas, calendar, RectF(w * 0.27f - size / 2, (h - size) / 2, w * 0.27f + size / 2, (h + size) / 2))
                    dateBlock(canvas, calendar, RectF(w * 0.5f, 0f, w, h))
                } else {
                    // Tall layout: the dial takes up to 55% of the height, 4% from the top, and
                    // the date fills the rest below it. For 720×1280, s = min(720, 704) = 704.
                    val s = min(w, h * 0.55f)
                    val top = h * 0.04f
                    digitalSquare(canvas, calendar, RectF((w - s) / 2, top, (w + s) / 2, top + s))
                    dateBlock(canvas, calendar, RectF(0f, top + s, w, h))
                }
            }
            2 -> analogWide(canvas, calendar, RectF(0f, 0f, w, h))
            3 -> bigDigits(canvas, calendar, w, h)
            4 -> {
                // Same wide and tall split as design 1, with the round dial and its minute ticks
                // and numerals.
                if (w >= 1.2f * h) {
                    val size = min(h, w * 0.5f)
                    analogRound(canvas, calendar, RectF(w * 0.27f - size / 2, (h - size) / 2, w * 0.27f + size / 2, (h + size) / 2), true)
                    dateBlock(canvas, calendar, RectF(w * 0.5f, 0f, w, h))
                } else {
                    val s = min(w, h * 0.55f)
                    val top = h * 0.04f
                    analogRound(canvas, calendar, RectF((w - s) / 2, top, (w + s) / 2, top + s), true)
                    dateBlock(canvas, calendar, RectF(0f, top + s, w, h))
                }
            }
            5 -> {
                if (w >= 1.2f * h) {
                    val size = min(h, w * 0.5f)
                    analogSquare(canvas, calendar, RectF(w * 0.27f - size / 2, (h - size) / 2, w * 0.27f + size / 2, (h + size) / 2))
                    dateBlock(canvas, calendar, RectF(w * 0.5f, 0f, w, h))
                } else {
                    val s = min(w, h * 0.55f)
                    val top = h * 0.04f
                    analogSquare(canvas, calendar, RectF((w - s) / 2, top, (w + s) / 2, top + s))
                    dateBlock(canvas, calendar, RectF(0f, top + s, w, h))
                }
            }
            6 -> {
                if (w >= 1.2f * h) {
                    // The dial shrinks to make room for the month grid: at most 86% of the height
                    // and 42% of the width, with the grid between 53% and 93% of the width.
                    val size = min(h * 0.86f, w * 0.42f)
                    analogSquare(canvas, calendar, RectF(w * 0.27f - size / 2, (h - size) / 2, w * 0.27f + size / 2, (h + size) / 2))
                    // this. picks the grid-drawing method, because the local name calendar refers
                    // to the Calendar.
                    this.calendar(canvas, calendar, RectF(w * 0.53f, h * 0.08f, w * 0.93f, h * 0.92f))
                } else {
                    val s = min(w * 0.86f, h * 0.45f)
                    val top = h * 0.04f
                    analogSquare(canvas, calendar, RectF((w - s) / 2, top, (w + s) / 2, top + s))
                    // Tall form: the grid starts just below the dial, at s plus 6% of the height,
                    // and spans 6% to 94% of the width.
                    this.calendar(canvas, calendar, RectF(w * 0.06f, s + h * 0.06f, w * 0.94f, h * 0.96f))
                }
            }
            7 -> colourDigits(canvas, calendar, w, h)
            8 -> {
                if (w >= 1.2f * h) {
                    val size = min(h, w * 0.5f)
                    neonRings(canvas, calendar, RectF(w * 0.27f - size / 2, (h - size) / 2, w * 0.27f + size / 2, (h + size) / 2))
                    dateBlock(canvas, calendar, RectF(w * 0.5f, 0f, w, h))
                } else {
                    val s = min(w, h * 0.55f)
                    val top = h * 0.04f
                    neonRings(canvas, calendar, RectF((w - s) / 2, top, (w + s) / 2, top + s))
                    dateBlock(canvas, calendar, RectF(0f, top + s, w, h))
                }
            }
            9 -> flipCards(canvas, calendar, w, h)
            10 -> words(canvas, calendar, w, h)
            11 -> sunArc(canvas, calendar, w, h)
            12 -> {
                val t = time(calendar)
                // Thin digits fitted to 86% × 46% of the view. The gradient spans exactly the
                // measured text width, so its four stops stretch over the digits whatever their
                // count.
                val clock = Typeface.create("sans-serif-thin", Typeface.NORMAL)
                val size = fitSize(t, clock, w * 0.86f, h * 0.46f, 1f)
                text.typeface = clock; text.textSize = size
                val tw = text.measureText(t)
                text.shader = LinearGradient(w / 2 - tw / 2, 0f, w / 2 + tw / 2, 0f,
                    intArrayOf(0xFF00E5A0.toInt(), 0xFF00B4FF.toInt(), 0xFF7B61FF.toInt(), 0xFFFF4F9A.toInt()),
                    null, Shader.TileMode.CLAMP)
                // While the shader is set it replaces the colour's RGB; it is cleared right after
                // so later text draws in plain colours.
                centred(canvas, t, w / 2, h * 0.38f, size, Color.WHITE, clock)
                text.shader = null
                val loc = Locale.ENGLISH
                // English weekday, upper-cased, regardless of the device locale.
                val day = String.format(loc, "%1\$tA", calendar).uppercase(loc)
                // The hijriDate triple is printed third first, then a month name from second, then
                // first; second must be 1..12 to index HIJRI_EN.
                val hj = hijriDate(calendar)
                val hijri = String.format(loc, "%1\$te %1\$tB %1\$tY", calendar) +
                    "   ·   ${hj.third} ${HIJRI_EN[hj.second - 1]} ${hj.first}"
                centred(canvas, day, w / 2, h * 0.76f, h * 0.06f, Color.WHITE, bold)
                val hf = h * 0.045f
                // Limited to hf, and shrunk further when the combined Gregorian and Hijri line
                // would run wider than 90% of the view.
                centred(canvas, hijri, w / 2, h * 0.86f, minOf(hf, fitSize(hijri, semibold, w * 0.9f, hf, 1f)), GREY, semibold)
            }
            13 -> {
                val cx = w / 2; val cy = h / 2
                // Three rings at r, 0.73r and 0.46r for seconds, minutes and 12-hour hours. Each
                // gets a faint circle, a translucent arc from 12 o'clock and a dot at the arc's
                // leading end.
                val r = min(w, h) * 0.44f
                // Milliseconds are added only in smooth mode, and minutes and hours inherit the
                // sweep. HOUR runs 0..11, so hours / 12 stays below 1.
                val secs = calendar.get(Calendar.SECOND) + if (smooth) calendar.get(Calendar.MILLISECOND) / 1000f else 0f
                val mins = calendar.get(Calendar.MINUTE) + secs / 60f
                val hours = calendar.get(Calendar.HOUR) + mins / 60f
                val rings = listOf(secs / 60f to NEON_CYAN, mins / 60f to NEON_PINK, hours / 12f to YELLOW)
                rings.forEachIndexed { i, (value, colour) ->
                    val radius = r * (1f - i * 0.27f)
                    // Keeps the RGB and swaps the alpha: and and or are left-to-right infix calls,
                    // so this reads (colour and 0x00FFFFFF) or 0x30000000.
                    line.strokeWidth = r * 0.012f; line.color = colour and 0x00FFFFFF or 0x30000000
                    canvas.drawCircle(cx, cy, radius, line)
                    line.strokeWidth = r * 0.020f; line.color = colour and 0x00FFFFFF or 0x66000000
                    canvas.drawArc(RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90f, value * 360f, false, line)
                    // Dot angle, clockwise from 12 o'clock: 15 minutes gives value 0.25, so 90°,
                    // sin 1 and cos 0, which puts the dot at 3 o'clock.
                    val a = Math.toRadians((value * 360.0))
                    val tx = cx + radius * sin(a).toFloat(); val ty = cy - radius * cos(a).toFloat()
                    // Inner rings get larger dots (0.045r, 0.065r, 0.085r), each over a halo 2.1×
                    // wider.
                    val dot = r * (0.045f + i * 0.02f)
                    fill.color = colour and 0x00FFFFFF or 0x40000000
                    canvas.drawCircle(tx, ty, dot * 2.1f, fill)
                    fill.color = colour; canvas.drawCircle(tx, ty, dot, fill)
                }
                val t = time(calendar)
                val inner = r * 0.46f
                // The time sits slightly above centre inside the innermost ring, fitted to 1.5 ×
                // 0.5 of its inner radius.
                centred(canvas, t, cx, cy - inner * 0.08f, fitSize(t, bold, inner * 1.5f, inner * 0.5f, 1f), WHITE, bold)
                val loc = Locale.ENGLISH
                val line2 = "${calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, loc).orEmpty().uppercase(loc)} " +
                    calendar.get(Calendar.DATE)
                centred(canvas, line2, cx, cy + inner * 0.42f, inner * 0.17f, LAVENDER, semibold)
            }
            14 -> {
                val h24 = calendar.get(Calendar.HOUR_OF_DAY)
                // In 12-hour mode 0 becomes 12, so midnight shows 12 and 13:00 shows 1.
                val shown = if (use24h) h24 else (h24 % 12).let { if (it == 0) 12 else it }
                // Six decimal digits (hour, minute and second tens and units), each shown as a
                // column of four bits.
                val code = intArrayOf(shown / 10, shown % 10,
                    calendar.get(Calendar.MINUTE) / 10, calendar.get(Calendar.MINUTE) % 10,
                    calendar.get(Calendar.SECOND) / 10, calendar.get(Calendar.SECOND) % 10)
                // Grid unit chosen so 8 columns fit across, six digits plus a spacer after each
                // pair, and 5.2 rows fit down, four bits plus a label row.
                val gap = min(w * 0.86f / 8f, h * 0.72f / 5.2f)
                // Origins centre the 8 × 5.2 grid and step in by half a cell to the first dot's
                // centre.
                val x0 = (w - gap * 8) / 2 + gap / 2; val y0 = (h - gap * 5.2f) / 2 + gap / 2
                val rowColour = intArrayOf(0xFFFF6B6B.toInt(), 0xFFFF6B6B.toInt(), 0xFF64D2FF.toInt(), 0xFF64D2FF.toInt(), NEON_LIME, NEON_LIME)
                for (i in 0..5) {
                    // i / 2 inserts one spacer before each pair, so columns 0 to 5 sit at 0, 1, 3,
                    // 4, 6 and 7 units.
                    val cx = x0 + gap * (i + i / 2)
                    for (bit in 0..3) {
                        // Bit 0 is the bottom row and bit 3 the top.
                        val cy = y0 + gap * (3 - bit)
                        // For example, minute units 7 (binary 0111) lights bits 0, 1 and 2 and
                        // leaves the top dot dark.
                        val on = code[i] shr bit and 1 == 1
                        val colour = rowColour[i]
                        if (on) { fill.color = colour and 0x00FFFFFF or 0x40000000; canvas.drawCircle(cx, cy, gap * 0.46f, fill) }
                        fill.color = if (on) colour else 0xFF26262B.toInt()
                        canvas.drawCircle(cx, cy, gap * 0.33f, fill)
                    }
                    centred(canvas, "${code[i]}", cx, y0 + gap * 4.3f, gap * 0.55f,
                        if (i % 2 == 0) GREY else WHITE, semibold)
                }
            }
            15 -> {
                val h24 = calendar.get(Calendar.HOUR_OF_DAY)
                val shown = if (use24h) h24 else (h24 % 12).let { if (it == 0) 12 else it }
                val code = intArrayOf(shown / 10, shown % 10, calendar.get(Calendar.MINUTE) / 10, calendar.get(Calendar.MINUTE) % 10)
                // Digit width is set so the whole row, about 8.1 digit widths, fits 84% of the
                // width, and the 1.8-times-taller digit fits half the height.
                val seg = min(w * 0.84f / 8.1f, h * 0.50f / 1.8f)
                val segH = seg * 1.8f
                val gap = seg * 0.45f
                val colonW = seg * 0.25f
                val sw = seg * 0.5f
                // Left edge that centres the row: four digits with their gaps, the colon, another
                // gap, and two smaller seconds digits with their spacing.
                var x = (w - (4 * seg + 4 * gap + colonW + gap + sw * 2.45f)) / 2
                val on = segOn
                for (i in 0..3) {
                    // In 12-hour mode a leading zero hour is left blank but keeps its space, so
                    // the minutes stay in the same place for 9:05 and 10:05.
                    if (i == 0 && shown / 10 == 0 && !use24h) { x += seg + gap; continue }
                    segDigit(canvas, code[i], x, h * 0.42f - segH / 2, seg, segH, on)
                    x += seg + gap
                    if (i == 1) {
                        // The colon is fully lit on even seconds and dimmed to alpha 0x30 on odd
                        // ones, so it blinks at each redraw.
                        val blink = if (calendar.get(Calendar.SECOND) % 2 == 0) on else on and 0x00FFFFFF or 0x30000000
                        fill.color = blink; val dot = seg * 0.1f
                        canvas.drawCircle(x + seg * 0.08f, h * 0.42f - segH / 2 + segH * 0.32f, dot, fill)
                        canvas.drawCircle(x + seg * 0.08f, h * 0.42f - segH / 2 + segH * 0.68f, dot, fill)
                        x += colonW + gap
                    }
                }
                val secs = calendar.get(Calendar.SECOND)
                val sh = sw * 1.8f
                // Bottom-aligns the smaller seconds digits with the main digits.
                val sy = h * 0.42f - segH / 2 + segH - sh
                segDigit(canvas, secs / 10, x, sy, sw, sh, 0xFFFFB347.toInt())
                segDigit(canvas, secs % 10, x + sw * 1.45f, sy, sw, sh, 0xFFFFB347.toInt())
                if (!use24h) {
                    val apm = if (calendar.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
                    // AM/PM sits above the seconds, near the top of the digit row.
                    centred(canvas, apm, x + sw * 1.2f, h * 0.42f - segH / 2 + sw * 0.4f, sw * 0.55f, on, bold)
                }
                val loc = Locale.ENGLISH
                val date = String.format(loc, "%1\$ta  %1\$te %1\$tb", calendar).uppercase(loc)
                val df = h * 0.07f
                // The date uses the LED colour with alpha 0xB0.
                centred(canvas, date, w / 2, h * 0.82f, minOf(df, fitSize(date, condensed, w * 0.6f, df, 1f)),
                    (on and 0x00FFFFFF) or (0xB0 shl 24), condensed)
            }
            16 -> {
                // The hour needle uses HOUR (0..11) plus the minute fraction, on a dial that runs
                // 0 to 12.
                val secs = calendar.get(Calendar.SECOND) + if (smooth) calendar.get(Calendar.MILLISECOND) / 1000f else 0f
                val mins = calendar.get(Calendar.MINUTE) + secs / 60f
                val hours = calendar.get(Calendar.HOUR) + mins / 60f
                // Wide: large minute gauge on the left, smaller hour gauge on the right; tall:
                // stacked, minutes on top. Each Triple holds centre x, centre y and radius.
                val wide = w >= h * 1.2f
                val big = if (wide) Triple(w * 0.36f, h * 0.52f, min(h * 0.44f, w * 0.30f))
                else Triple(w / 2, h * 0.33f, min(w * 0.42f, h * 0.28f))
                val small = if (wide) Triple(w * 0.80f, h * 0.46f, min(h * 0.28f, w * 0.17f))
                else Triple(w / 2, h * 0.74f, min(w * 0.30f, h * 0.20f))
                // 60 with step 10 gives 30 ticks labelled 0, 10 … 60; 12 with step 2 also gives 30
                // ticks, labelled 0, 2 … 12.
                gauge(canvas, big.first, big.second, big.third, 60, 10, mins, "MIN")
                gauge(canvas, small.first, small.second, small.third, 12, 2, hours, "HOUR")
                // digital clock with seconds below the minute gauge
                val t2 = time(calendar) + String.format(Locale.US, ":%02d", calendar.get(Calendar.SECOND))
                val bw = big.third * 0.9f; val bh = big.third * 0.22f
                // The digital box sits just below the big gauge's centre, 90% of its radius wide
                // and 22% tall.
                val box = RectF(big.first - bw / 2, big.second + big.third * 0.48f, big.first + bw / 2, big.second + big.third * 0.48f + bh)
                fill.color = 0xFF15161A.toInt(); canvas.drawRoundRect(box, bh * 0.2f, bh * 0.2f, fill)
                line.strokeWidth = bh * 0.05f; line.color = 0xFF3A3B42.toInt(); canvas.drawRoundRect(box, bh * 0.2f, bh * 0.2f, line)
                centred(canvas, t2, box.centerX(), box.centerY(), fitSize(t2, condensed, bw * 0.86f, bh * 0.66f, 1f), WHITE, condensed)
                val loc = Locale.ENGLISH
                val date = String.format(loc, "%1\$ta %1\$te %1\$tb", calendar).uppercase(loc)
                centred(canvas, date, small.first, small.second + small.third * 0.75f, small.third * 0.16f, LAVENDER, semibold)
            }
            17 -> {
                val t = time(calendar)
                val ts = fitSize(t, bold, w * 0.6f, h * 0.22f, 1f)
                centred(canvas, t, w / 2, h * 0.22f, ts, WHITE, bold)
                val secs = calendar.get(Calendar.SECOND) + if (smooth) calendar.get(Calendar.MILLISECOND) / 1000f else 0f
                val mins = calendar.get(Calendar.MINUTE) + secs / 60f
                // DAY uses HOUR_OF_DAY over 24, so 18:00 gives 0.75 and the label 75%.
                val hours = calendar.get(Calendar.HOUR_OF_DAY) + mins / 60f
                val bars = listOf(Triple("DAY", hours / 24f, intArrayOf(0xFFFFB020.toInt(), 0xFFFF4F9A.toInt())),
                    Triple("HOUR", mins / 60f, intArrayOf(0xFF00E5FF.toInt(), 0xFF7B61FF.toInt())),
                    Triple("MINUTE", secs / 60f, intArrayOf(0xFFB4FF39.toInt(), 0xFF00E5A0.toInt())))
                val left = w * 0.10f; val right = w * 0.90f
                // Labels take 16% of the span on the left, and the percentage sits in the right
                // margin, 0.9 of that width.
                val labelW = (right - left) * 0.16f; val barH = min(h * 0.07f, w * 0.05f)
                bars.forEachIndexed { i, (label, frac, cols) ->
                    val top = h * (0.50f + i * 0.15f)
                    // Rows are centred at 50%, 65% and 80% of the height.
                    centred(canvas, label, left, top, barH * 0.55f, GREY, semibold, align = Paint.Align.LEFT)
                    val trackL = left + labelW; val trackR = right - labelW * 0.9f
                    val r = barH / 2
                    fill.color = 0xFF222228.toInt()
                    canvas.drawRoundRect(RectF(trackL, top - r, trackR, top + r), r, r, fill)
                    // Clamped so the fill never runs past the track.
                    val filled = trackL + (trackR - trackL) * frac.coerceIn(0f, 1f)
                    // Very short fills are skipped, and shown ones are at least barH wide, so the
                    // rounded ends make a full circle rather than a sliver.
                    if (filled > trackL + barH * 0.2f) {
                        // The gradient spans the whole track, so the colour at a bar's end shows
                        // how far along it is.
                        fill.shader = LinearGradient(trackL, 0f, trackR, 0f, cols, null, Shader.TileMode.CLAMP)
                        canvas.drawRoundRect(RectF(trackL, top - r, filled.coerceAtLeast(trackL + barH), top + r), r, r, fill)
                        fill.shader = null
                    }
                    // The percentage truncates, so 59.9% shows as 59%.
                    centred(canvas, "${(frac * 100).toInt()}%", right, top, barH * 0.6f, WHITE, semibold, align = Paint.Align.RIGHT)
                }
            }
            else -> {
                if (w >= 1.2f * h) {
                    val size = min(h, w * 0.5f)
                    analogRound(canvas, calendar, RectF(w * 0.27f - size / 2, (h - size) / 2, w * 0.27f + size / 2, (h + size) / 2), false)
                    dateBlock(canvas, calendar, RectF(w * 0.5f, 0f, w, h))
                } else {
                    val s = min(w, h * 0.55f)
                    val top = h * 0.04f
                    analogRound(canvas, calendar, RectF((w - s) / 2, top, (w + s) / 2, top + s), false)
                    dateBlock(canvas, calendar, RectF(0f, top + s, w, h))
                }
            }
        }
        // Reset after every face, so the grey mode set by an analogue dial never carries into the
        // next face or layer.
        mono = false
    }

    // region Analog design

    fun analogRound(canvas: Canvas, calendar: Calendar, bounds: RectF, showMilestones: Boolean) {
        // Round dial of radius 0.46 of the bounds width; every ray is measured from the centre at
        // an angle clockwise from 12 o'clock.
        val cx = bounds.centerX(); val cy = bounds.centerY()
        val r = bounds.width() * 0.46f
        // [white] draws the dial in greys

        mono = white
        if (showMilestones) {
            // perfect radial hierarchy: every minute, lengths by importance,
            // one rainbow like the digital dial (hour i = minute 5i)
            for (m in 0 until 60) {
                // Every fifth minute is an hour mark: it starts further in (0.86r instead of
                // 0.90r), is thicker and takes that hour's colour, so hour i's tick matches its
                // numeral.
                val major = m % 5 == 0
                val len = if (major) r * 0.86f else r * 0.90f
                ray(canvas, cx, cy, m * 6.0, len, r * 0.97f,
                    if (major) r * 0.035f else r * 0.022f,
                    if (major) hue(m / 5, 12, 0.6f, 1f) else hue(m, 60, 0.35f, 0.75f))
            }
            // Numerals at 0.7r; 12 uses hr % 12 = 0, so its colour matches the tick at the top.
            for (hr in 1..12) {
                val a = Math.toRadians(hr * 30.0)
                centred(canvas, "$hr", cx + sin(a).toFloat() * r * 0.7f,
                    cy - cos(a).toFloat() * r * 0.7f, r * 0.20f, hue(hr % 12, 12, 0.6f, 1f), semibold)
            }
        } else {
            // Plain dial: twelve thick bars from 0.74r to 0.96r and no minute marks.
            for (i in 0 until 12) {
                val a = i * 30.0
                ray(canvas, cx, cy, a, r * 0.74f, r * 0.96f, r * 0.055f, hue(i, 12, 0.6f, 1f))
            }
        }
        // Grey mode is still on here, so with [white] the hands are grey too.
        hands(canvas, calendar, cx, cy, r, ORANGE)
        mono = false
    }

    fun analogSquare(canvas: Canvas, calendar: Calendar, bounds: RectF) {
        // Square dial: r is 0.47 of the width, and toBox turns each angle into the distance to the
        // square's edge, so the ticks follow the outline.
        val cx = bounds.centerX(); val cy = bounds.centerY()
        val r = bounds.width() * 0.47f
        // [white] draws the dial in greys

        mono = white
        // perfect hierarchy, same scheme as the round: all 60, rainbow hours
        for (m in 0 until 60) {
            val a = m * 6.0
            val edge = toBox(a, r, r)
            // Quarter ticks start at 0.80 of the edge distance and the other hour ticks at 0.68,
            // so the quarter ticks are shorter and leave room for the numerals at 0.62.
            when {
                m % 15 == 0 -> ray(canvas, cx, cy, a, edge * 0.80f, edge * 0.97f, r * 0.03f, hue(m / 5, 12, 0.6f, 1f))
                m % 5 == 0 -> ray(canvas, cx, cy, a, edge * 0.68f, edge * 0.97f, r * 0.03f, hue(m / 5, 12, 0.6f, 1f))
                else -> ray(canvas, cx, cy, a, edge * 0.90f, edge * 0.97f, r * 0.022f, hue(m, 60, 0.35f, 0.7f))
            }
        }
        for ((hr, lab) in listOf(0 to "12", 3 to "3", 6 to "6", 9 to "9")) {
            // On the axes the edge distance equals r, so the numerals sit at 0.62r.
            val off = toBox(hr * 30.0, r, r)
            val a = Math.toRadians(hr * 30.0)
            centred(canvas, lab, cx + sin(a).toFloat() * off * 0.62f,
                cy - cos(a).toFloat() * off * 0.62f, r * 0.22f, hue(hr, 12, 0.6f, 1f), semibold)
        }

        // The second hand's reach, 0.95 × 0.95 r, stays below r, the shortest distance to the
        // square's edge.
        hands(canvas, calendar, cx, cy, r * 0.95f, ORANGE)
        mono = false
    }

    fun analogWide(canvas: Canvas, calendar: Calendar, bounds: RectF) {
        // Uses the whole view. rx and ry are separate half-sizes, so toBox traces a rectangle, and
        // k, the smaller one, scales strokes and text so they stay in proportion.
        val cx = bounds.centerX(); val cy = bounds.centerY()
        val rx = bounds.width() * 0.46f; val ry = bounds.height() * 0.46f
        val k = min(rx, ry)

        // [white] draws the dial in greys

        mono = white
        for (m in 0 until 60) {
            val a = m * 6.0
            val edge = toBox(a, rx, ry)
            when {
                // The 3 and 9 o'clock ticks are long bars reaching 0.42k inward; 12 and 6 get
                // short ones.
                m % 15 == 0 && (m == 15 || m == 45) -> ray(canvas, cx, cy, a, edge - k * 0.42f, edge, k * 0.02f, hue(m / 5, 12, 0.6f, 1f))
                m % 15 == 0 -> ray(canvas, cx, cy, a, edge - k * 0.10f, edge, k * 0.02f, hue(m / 5, 12, 0.6f, 1f))
                // The other hour ticks run from 60% of the edge distance outward, so near the
                // corners of a wide view they become long diagonal bars.
                m % 5 == 0 -> ray(canvas, cx, cy, a, edge * 0.6f, edge, k * 0.02f, hue(m / 5, 12, 0.6f, 1f))
                else -> ray(canvas, cx, cy, a, edge - k * 0.10f, edge, k * 0.012f, TICK_FAINT)
            }
        }
        for ((hr, lab) in listOf(0 to "12", 3 to "3", 6 to "6", 9 to "9")) {
            val off = toBox(hr * 30.0, rx, ry)
            val a = Math.toRadians(hr * 30.0)
            // 12 and 6 sit at 0.58 of the edge distance and 3 and 9 at 0.66, stretched 1.35×
            // horizontally.
            centred(canvas, lab, cx + sin(a).toFloat() * off * (if (hr % 6 == 0) 0.58f else 0.66f),
                cy - cos(a).toFloat() * off * (if (hr % 6 == 0) 0.58f else 0.66f), k * 0.30f, hue(hr, 12, 0.6f, 1f), semibold, 1.35f)
        }

        // Colours come back for the alarm and the date; grey mode is turned on again just before
        // the hands.
        mono = false

        // alarm badge, left of centre
        val af = k * 0.13f
        alarmText(false)?.let { t ->
            val ax = cx - rx * 0.29f
            // The paint is set exactly as centred will set it, so tw matches the drawn width and
            // the icon sits 0.75 af left of the text.
            text.typeface = bold; text.textSize = af; text.textScaleX = 1f
            val tw = text.measureText(t)
            alarmIcon(canvas, ax - tw / 2 - af * 0.75f, cy, af * 1.1f, ORANGE)
            centred(canvas, t, ax, cy, af, WHITE, bold)
        }
        // date, right of centre, no icon
        val loc = Locale.ENGLISH
        val dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, loc).orEmpty().uppercase(loc)
        val dayNum = "${calendar.get(Calendar.DAY_OF_MONTH)}"
        text.typeface = bold; text.textSize = af; text.textScaleX = 1f
        // Day name and number are drawn as two runs in two colours; measuring the joined string
        // centres the pair together at 0.33 rx right of centre.
        val wa = text.measureText("$dayName ")
        val tot = text.measureText("$dayName $dayNum")
        val sx = cx + rx * 0.33f - tot / 2
        centred(canvas, "$dayName ", sx, cy, af, RED, bold, align = Paint.Align.LEFT)
        centred(canvas, dayNum, sx + wa, cy, af, WHITE, bold, align = Paint.Align.LEFT)

        // Minutes carry the seconds, so the minute hand moves each second; hours carry the
        // minutes.
        val minF = calendar.get(Calendar.SECOND) / 60.0 + calendar.get(Calendar.MINUTE)
        val hourF = minF / 60.0 + calendar.get(Calendar.HOUR)
        mono = white
        // Hand lengths follow ry, the vertical half-size, so on a wide view they fit the height.
        hand(canvas, cx, cy, hourF * 30, ry * 0.62f, k * 0.045f, 0xFFFF6B6BL.toInt())
        hand(canvas, cx, cy, minF * 6, ry * 0.98f, k * 0.045f, 0xFF64D2FFL.toInt())
        secondHand(canvas, cx, cy, secondDeg(calendar), ry * 0.92f, k * 0.01f, ORANGE)
        mono = false
    }
    // endregion

    // region Digital hero design

    fun digitalSquare(canvas: Canvas, calendar: Calendar, bounds: RectF) {
        // Sixty short ticks along the square edge, one per minute, stepping through a full colour
        // wheel.
        val cx = bounds.centerX(); val cy = bounds.centerY()
        val r = bounds.width() * 0.46f
        for (m in 0 until 60) {
            val a = m * 6.0
            val edge = toBox(a, r, r)
            ray(canvas, cx, cy, a, edge - r * 0.07f, edge, r * 0.022f, hue(m, 60, 0.6f, 1f))
        }
        val t = time(calendar)
        // The gradient is tied to the dial's width, so the colour run stays the same whatever the
        // time string.
        text.shader = LinearGradient(cx - r, 0f, cx + r, 0f,
            intArrayOf(0xFF64D2FF.toInt(), 0xFF7B61FF.toInt(), 0xFFFF4F9A.toInt()), null, Shader.TileMode.CLAMP)
        // The 0.9 horizontal scale goes to both fitSize and centred, so the measured width matches
        // what is drawn.
        centred(canvas, t, cx, cy, fitSize(t, condensed, r * 1.55f, r * 0.8f, 0.9f), WHITE, condensed, 0.9f)
        text.shader = null
    }

    fun bigDigits(canvas: Canvas, calendar: Calendar, w: Float, h: Float) {
        val clock = time(calendar)
        val loc = Locale.ENGLISH
        val day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, loc).orEmpty().uppercase(loc)
        val date = "${calendar.get(Calendar.DAY_OF_MONTH)}"

        // Wide when width is at least 1.2× height; otherwise the tall layout below is used.
        if (w >= h * 1.2f) {
            // wide: clock left of centre, date top-right, alarm bottom-right
            val clockSize = fitSize(clock, condensed, w * 0.62f, h * 0.74f, 0.82f)
            centred(canvas, clock, w * 0.43f, h * 0.52f, clockSize, PURPLE, condensed, 0.82f)
            val ds = h * 0.075f
            val dx = w * 0.74f
            text.typeface = bold; text.textSize = ds; text.textScaleX = 1f
            // Measuring "MON " places the white number right after the coloured day name on the
            // same baseline.
            val wDay = text.measureText("$day ")
            centred(canvas, "$day ", dx, h * 0.20f, ds, PURPLE, bold, align = Paint.Align.LEFT)
            centred(canvas, date, dx + wDay, h * 0.20f, ds, WHITE, bold, align = Paint.Align.LEFT)
            alarmText(true)?.let { t ->
                val alarmSize = ds
                // The icon sits above the alarm text, offset 0.55 of the size from the text's left
                // edge.
                alarmIcon(canvas, dx + alarmSize * 0.55f, h * 0.76f, alarmSize * 1.1f, PURPLE)
                centred(canvas, t, dx, h * 0.87f, alarmSize, WHITE, bold, align = Paint.Align.LEFT)
            }
        } else {
            // portrait: date above the clock, alarm below
            val clockSize = fitSize(clock, condensed, w * 0.90f, h * 0.45f, 0.82f)
            centred(canvas, clock, w * 0.5f, h * 0.45f, clockSize, PURPLE, condensed, 0.82f)
            // The tall layout sizes the date from the width.
            val ds = w * 0.07f
            text.typeface = bold; text.textSize = ds; text.textScaleX = 1f
            val w1 = text.measureText("$day ")
            val total = text.measureText("$day $date")
            val dx = w * 0.5f - total / 2
            centred(canvas, "$day ", dx, h * 0.12f, ds, PURPLE, bold, align = Paint.Align.LEFT)
            centred(canvas, date, dx + w1, h * 0.12f, ds, WHITE, bold, align = Paint.Align.LEFT)
            alarmText(true)?.let { t ->
                val ay = h * 0.80f
                alarmIcon(canvas, w * 0.5f, ay, ds * 1.1f, PURPLE)
                centred(canvas, t, w * 0.5f, h * 0.88f, ds, WHITE, bold)
            }
        }
    }
    // endregion

    // region Alarm indicator

    /** "7:00" or "7:30 AM"; null when no future alarm. */
    fun alarmText(space: Boolean): String? {
        // Zero or any past alarm time returns null, and callers then draw no badge.
        if (alarmAt <= System.currentTimeMillis()) return null
        val c = (zone?.let { Calendar.getInstance(it) } ?: Calendar.getInstance()).apply {
            timeInMillis = System.currentTimeMillis() + offsetMs
        }
        // The Calendar carries [zone], so the alarm reads in the same time zone as the faces.
        c.timeInMillis = alarmAt
        val t = time(c)
        // In 12-hour mode AM or PM comes from the alarm's own hour; space chooses "7:30 AM" over
        // "7:30AM".
        return if (use24h) t else t + (if (space) " " else "") + if (c.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
    }

    /** Small alarm-clock icon in [color]. cx,cy = dial centre, s = overall size. */
    fun alarmIcon(canvas: Canvas, cx: Float, cy: Float, s: Float, color: Int) {
        // The body is a ring: a filled disc of radius 0.36 s with a black disc 0.74 of that radius
        // on top, which blends into the black background.
        val rr = s * 0.36f; val top = cy + s * 0.04f
        fill.color = col(color); canvas.drawCircle(cx, top, rr, fill)
        fill.color = 0xFF000000.toInt(); canvas.drawCircle(cx, top, rr * 0.74f, fill)
        line.color = col(color); line.strokeWidth = s * 0.09f
        // Two hands from the centre, one straight up and one to the right.
        canvas.drawLine(cx, top, cx, cy - rr * 0.45f, line)
        canvas.drawLine(cx, top, cx + rr * 0.40f, top, line)
        // Legs at the lower left and right; the bells are small discs at the upper corners.
        canvas.drawLine(cx - rr * 0.65f, cy + rr * 0.95f, cx - rr * 0.9f, cy + rr * 1.25f, line)
        canvas.drawLine(cx + rr * 0.65f, cy + rr * 0.95f, cx + rr * 0.9f, cy + rr * 1.25f, line)
        fill.color = col(color)
        canvas.drawCircle(cx - rr * 0.85f, cy - rr * 0.85f, rr * 0.32f, fill)
        canvas.drawCircle(cx + rr * 0.85f, cy - rr * 0.85f, rr * 0.32f, fill)
    }
    // endregion

    // region Date block

    fun dateBlock(canvas: Canvas, calendar: Calendar, bounds: RectF) {
        val loc = Locale.ENGLISH
        // Short English day and month names, joined as one line such as "Mon Jan".
        val day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, loc).orEmpty()
        val month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, loc).orEmpty()
        val full = "$day $month"
        // Fitted to 72% of the width and 13% of the height.
        val bodySize = fitSize(full, bold, bounds.width() * 0.72f, bounds.height() * 0.13f, 1f)
        text.typeface = bold; text.textSize = bodySize; text.textScaleX = 1f
        val dayW = text.measureText("$day ")
        val fullW = text.measureText(full)
        // Left edge of the joined line, centred in the bounds; both runs share this start and one
        // baseline.
        val textX = bounds.centerX() - fullW / 2

        // this.bounds is the scratch Rect; the parameter bounds is the RectF area being filled.
        text.getTextBounds(full, 0, full.length, this.bounds)
        // Same centring rule as centred: moving the baseline down by the text's own vertical
        // centre puts the line's middle at 20% of the height.
        val baseline = bounds.top + bounds.height() * 0.2f - this.bounds.exactCenterY()

        text.color = col(RED)
        canvas.drawText("$day ", textX, baseline, text)
        text.color = col(LAVENDER)
        canvas.drawText(month, textX + dayW, baseline, text)
        val day2 = "${calendar.get(Calendar.DAY_OF_MONTH)}"
        // Day number at 62% of the height, coloured by weekday, with Sunday as hue index 0.
        centred(canvas, day2, bounds.centerX(), bounds.top + bounds.height() * 0.62f,
            fitSize(day2, semibold, bounds.width() * 0.75f, bounds.height() * 0.55f, 1f),
            hue(calendar.get(Calendar.DAY_OF_WEEK) - 1, 7, 0.6f, 1f), semibold)
    }

    // endregion

    // region Helpers

    /** 240°-sweep meter: track, segmented ticks, needle. */
    fun gauge(canvas: Canvas, cx: Float, cy: Float, r: Float, max: Int, labelStep: Int, value: Float, title: String) {
        // Android arc angles run clockwise from 3 o'clock, so 150° starts at the lower left and
        // 150 + 240 = 390° ends at the lower right, leaving the gap at the bottom.
        val start = 150f; val sweep = 240f
        // Butt caps keep the 48 track segments from bulging into each other.
        val stroke = r * 0.05f; line.strokeWidth = stroke; line.strokeCap = Paint.Cap.BUTT
        val rect = RectF(cx - r, cy - r, cx + r, cy + r)
        // Each segment covers 5° and is drawn 0.6° longer to hide seams; the hue falls from 130 at
        // s = 0 to 0 at s = 47.
        for (s in 0 until 48) {
            val t = 1f - s / 47f
            line.color = Color.HSVToColor(floatArrayOf(t * 130f, 0.85f, 0.95f))
            canvas.drawArc(rect, start + s * sweep / 48, sweep / 48 + 0.6f, false, line)
        }
        line.strokeCap = Paint.Cap.ROUND
        // Five ticks per label step: max 60 with step 10 gives 30 ticks, and every fifth is
        // labelled t / 5 × step.
        val ticks = max * 5 / labelStep
        for (t in 0..ticks) {
            // Same clockwise-from-3 o'clock convention as drawArc, unlike ray(): cos gives x and
            // sin gives y, with y growing downward.
            val a = Math.toRadians((start + sweep * t / ticks).toDouble())
            val major = (t % 5 == 0)
            val inner = if (major) r * 0.78f else r * 0.85f
            line.strokeWidth = if (major) r * 0.025f else r * 0.012f
            line.color = if (major) WHITE else GREY
            canvas.drawLine(cx + cos(a).toFloat() * inner, cy + sin(a).toFloat() * inner,
                cx + cos(a).toFloat() * r * 0.9f, cy + sin(a).toFloat() * r * 0.9f, line)
            if (major) centred(canvas, "${t / 5 * labelStep}", cx + cos(a).toFloat() * r * 0.64f,
                cy + sin(a).toFloat() * r * 0.64f, r * 0.13f, WHITE, semibold)
        }
        centred(canvas, title, cx, cy + r * 0.32f, r * 0.10f, GREY, semibold)
        // The value is clamped to 0..max, so an out-of-range value pins the needle at one end.
        val a = Math.toRadians((start + sweep * (value / max).coerceIn(0f, 1f)).toDouble())
        line.color = RED; line.strokeWidth = r * 0.03f
        // The needle has a short tail 0.12 r behind the hub.
        canvas.drawLine(cx - cos(a).toFloat() * r * 0.12f, cy - sin(a).toFloat() * r * 0.12f,
            cx + cos(a).toFloat() * r * 0.86f, cy + sin(a).toFloat() * r * 0.86f, line)
        fill.color = 0xFF2C2C30.toInt(); canvas.drawCircle(cx, cy, r * 0.09f, fill)
        fill.color = RED; canvas.drawCircle(cx, cy, r * 0.04f, fill)
    }

    fun time(calendar: Calendar): String {
        // HOUR runs 0..11, so 12-hour mode turns 0 into 12. The 24-hour form pads both fields
        // ("09:05"), while the 12-hour form leaves the hour unpadded ("9:05").
        val h = if (use24h) calendar.get(Calendar.HOUR_OF_DAY)
                else calendar.get(Calendar.HOUR).let { if (it == 0) 12 else it }
        return if (use24h) String.format(Locale.US, "%02d:%02d", h, calendar.get(Calendar.MINUTE))
               else String.format(Locale.US, "%d:%02d", h, calendar.get(Calendar.MINUTE))
    }

    /** Draws centred text vertically on cy; align LEFT anchors at cx. */
    private fun centred(canvas: Canvas, label: String, cx: Float, cy: Float, size: Float,
                        color: Int, typeface: Typeface, scaleX: Float = 1f,
                        align: Paint.Align = Paint.Align.CENTER) {
        // Bounds are measured after the paint is set, so they match the drawn text. exactCenterY
        // is negative for glyphs above the baseline, so subtracting it lowers the baseline until
        // the glyphs' middle sits on cy.
        text.typeface = typeface; text.textSize = size; text.textScaleX = scaleX
        text.color = col(color); text.textAlign = align
        text.getTextBounds(label, 0, label.length, bounds)
        canvas.drawText(label, cx, cy - bounds.exactCenterY(), text)
        // Other drawText calls in this class expect LEFT alignment, so it is restored after every
        // draw.
        text.textAlign = Paint.Align.LEFT
    }

    /** Largest text size at which [label] fits in maxW × maxH. */
    fun fitSize(label: String, typeface: Typeface, maxW: Float, maxH: Float, scaleX: Float): Float {
        // Measures once at 100 px and scales linearly: a label 250 px wide and 70 px tall at 100
        // px, fitted to 500 × 100, gives min(200, 142.9) ≈ 142.9.
        text.typeface = typeface; text.textSize = 100f; text.textScaleX = scaleX
        text.getTextBounds(label, 0, label.length, bounds)
        // Width comes from measureText's advance and height from the glyph bounds; both are
        // floored at 1 so a zero measurement never divides by zero. The paint is left in its
        // measuring state, which centred then overwrites.
        return minOf(maxW * 100f / text.measureText(label).coerceAtLeast(1f),
            maxH * 100f / bounds.height().coerceAtLeast(1)).toFloat()
    }
    fun flipCards(canvas: Canvas, calendar: Calendar, w: Float, h: Float) {
        // The hour is taken from time() and padded, so 12-hour 9:05 shows 09.
        val hour = time(calendar).substringBefore(":").padStart(2, '0')
        val minute = String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE))
        // Card width fits two cards across, limited by the height on wide views; cards are 12%
        // taller than wide.
        val cardW = if (w >= h * 1.2f) min(w * 0.36f, h * 0.62f) else w * 0.42f
        val cardH = cardW * 1.12f
        val gap = cardW * 0.1f
        val left = (w - cardW * 2 - gap) / 2; val top = h * 0.44f - cardH / 2
        val digit = bold
        listOf(hour, minute).forEachIndexed { i, t ->
            val x = left + i * (cardW + gap)
            val r = RectF(x, top, x + cardW, top + cardH)
            // Each card gets two fill shades: the full card first, then the top half repainted
            // lighter through a clip to the upper half.
            fill.color = if (i == 0) 0xFF2A1F66.toInt() else 0xFF0E4A5C.toInt()
            canvas.drawRoundRect(r, cardW * 0.08f, cardW * 0.08f, fill)
            fill.color = if (i == 0) 0xFF35287D.toInt() else 0xFF125A70.toInt()
            canvas.save(); canvas.clipRect(r.left, r.top, r.right, r.centerY())
            canvas.drawRoundRect(r, cardW * 0.08f, cardW * 0.08f, fill); canvas.restore()
            centred(canvas, t, r.centerX(), r.centerY(),
                fitSize("88", digit, cardW * 0.8f, cardH * 0.6f, 1f), WHITE, digit)
            // A thin black band across the middle, 1.6% of the card height tall.
            fill.color = 0xFF000000.toInt()
            canvas.drawRect(r.left, r.centerY() - cardH * 0.008f, r.right, r.centerY() + cardH * 0.008f, fill)
        }
        if (!use24h) {
            val apm = if (calendar.get(Calendar.HOUR_OF_DAY) < 12) "AM" else "PM"
            centred(canvas, apm, left + cardW * 0.12f, top + cardH * 0.88f, cardH * 0.07f,
                LAVENDER, digit, align = Paint.Align.LEFT)
        }
        val date = String.format(Locale.ENGLISH, "%1\$tA, %1\$te %1\$tB", calendar)
        val df = h * 0.06f
        // The date is centred in the space left below the cards.
        centred(canvas, date, w / 2, top + cardH + (h - top - cardH) * 0.5f,
            minOf(df, fitSize(date, semibold, w * 0.8f, df, 1f)), GREY, semibold)
    }

    fun words(canvas: Canvas, calendar: Calendar, w: Float, h: Float) {
        // Rounds to the nearest five minutes by adding 2 and flooring. 7:57 gives 479, then 475,
        // which is 7:55; 23:58 gives 1440, which % 1440 wraps to midnight.
        val m5 = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) + 2) / 5 * 5 % 1440
        val min = m5 % 60
        // 0..11, where 0 selects TWELVE in nums.
        var hr = m5 / 60 % 12
        val nums = listOf("TWELVE", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN", "EIGHT", "NINE", "TEN", "ELEVEN")
        val lines = mutableListOf<Triple<String, Boolean, Int>>() // text, bright, colour
        lines += Triple("IT IS", false, TICK_FAINT)
        if (min != 0) {
            // Up to half past the words use PAST with the current hour; later times count back
            // from the next hour, so 7:55 reads FIVE TO EIGHT.
            if (min <= 30) {
                lines += Triple(MINUTE_WORDS[min / 5], true, 0xFF64D2FF.toInt())
                lines += Triple("PAST", false, TICK_FAINT)
            } else {
                // (60 − min) / 5 is 1..5 here, so the empty first entry of MINUTE_WORDS is never
                // used.
                lines += Triple(MINUTE_WORDS[(60 - min) / 5], true, 0xFF64D2FF.toInt())
                lines += Triple("TO", false, TICK_FAINT)
                hr = (hr + 1) % 12
            }
        }
        lines += Triple(nums[hr], true, ORANGE)
        if (min == 0) lines += Triple("O'CLOCK", false, NEON_PINK)
        val digit = bold
        // Each line is fitted to 86% of the width; the minute and hour words get 20% of the height
        // and the filler words 12%.
        val sizes = lines.map { (t, bright, _) ->
            fitSize(t, digit, w * 0.86f,
                h * (if (bright) 0.20f else 0.12f), 1f)
        }
        val gap = h * 0.03f
        // Each line takes 0.75 of its text size plus a gap. The total is centred vertically, and
        // each line's middle is drawn 0.375 of its size below its top.
        var y = (h - sizes.sumOf { (it * 0.75f + gap).toDouble() }.toFloat()) / 2
        lines.forEachIndexed { i, (t, _, colour) ->
            val s = sizes[i]
            centred(canvas, t, w / 2, y + s * 0.375f, s, colour, digit)
            y += s * 0.75f + gap
        }
        val clock = time(calendar)
        val cs = semibold
        // A small digital time in the lower right corner.
        centred(canvas, clock, w * 0.95f, h * 0.92f, h * 0.05f, GREY, cs,
            align = Paint.Align.RIGHT)
    }

    fun sunArc(canvas: Canvas, calendar: Calendar, w: Float, h: Float) {
        // Minutes since midnight including the second fraction, so 0 up to just under 1440.
        val m = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) +
            calendar.get(Calendar.SECOND) / 60f
        // Daytime is 06:00 to 18:00 inclusive. At night the count restarts from 18:00, so midnight
        // is halfway: 360 / 720 = 0.5.
        val day = m in 360f..1080f
        // For example, 12:00 gives (720 − 360) / 720 = 0.5, and 18:30 gives ((1110 + 360) % 1440)
        // / 720 = 30 / 720.
        val frac = if (day) (m - 360f) / 720f else ((m + 360f) % 1440f) / 720f
        val r = minOf(w * 0.4f, h * 0.55f)
        val cx = w / 2; val cy = h * 0.66f
        val oval = RectF(cx - r, cy - r, cx + r, cy + r)
        val color = if (day) SUN else MOON
        line.strokeWidth = r * 0.012f; line.color = 0xFF3A3A3C.toInt()
        // A half circle from 9 o'clock (180°) clockwise over the top to 3 o'clock; the coloured
        // arc covers frac of it.
        canvas.drawArc(oval, 180f, 180f, false, line)
        line.strokeWidth = r * 0.030f; line.color = color
        canvas.drawArc(oval, 180f, frac * 180f, false, line)
        line.strokeWidth = r * 0.010f; line.color = 0xFF5A5A5E.toInt()
        canvas.drawLine(w * 0.04f, cy, w * 0.96f, cy, line)
        // Marker on the arc: frac 0.5 gives 270°, which is the top because y grows downward.
        val a = Math.toRadians(180.0 + frac * 180.0)
        val sx = cx + cos(a).toFloat() * r; val sy = cy + sin(a).toFloat() * r
        // Three halos under the marker, the largest the faintest.
        for ((g, al) in listOf(3.2f to 0x22, 2.2f to 0x44, 1.5f to 0x77)) {
            fill.color = (al shl 24) or (color and 0x00FFFFFF)
            canvas.drawCircle(sx, sy, r * 0.05f * g, fill)
        }
        fill.color = if (day) 0xFFFFFFFF.toInt() else 0xFFE8EEFF.toInt()
        canvas.drawCircle(sx, sy, r * 0.05f, fill)
        val t = time(calendar)
        centred(canvas, t, cx, cy - r * 0.32f, fitSize(t, bold, r * 1.10f, r * 0.34f, 1f), color, bold)
        // The labels match the arc's ends: by day the left end is 6 AM, by night it is 6 PM.
        val hourLabel = if (day) "6 AM" else "6 PM"
        val edgeLabel = if (day) "6 PM" else "6 AM"
        centred(canvas, hourLabel, oval.left, cy + h * 0.05f, h * 0.035f, GREY, semibold)
        centred(canvas, edgeLabel, oval.right, cy + h * 0.05f, h * 0.035f, GREY, semibold)
        val date = String.format(Locale.ENGLISH, "%1\$tA, %1\$te %1\$tB", calendar)
        centred(canvas, date, cx, cy + h * 0.17f, h * 0.05f, LAVENDER, semibold)
    }

    fun segDigit(canvas: Canvas, digit: Int, x: Float, y: Float, w: Float, h: Float, colour: Int) {
        // Stroke thickness is 17% of the digit width, and each segment is inset by t at both ends,
        // so neighbouring segments meet without overlapping at the corners.
        val t = w * 0.17f
        val mid = h / 2
        // 7 segments as short strokes
        val segs = arrayOf(
            floatArrayOf(x + t, y, x + w - t, y),                 // top
            floatArrayOf(x + w, y + t, x + w, y + mid - t),       // top-right
            floatArrayOf(x + w, y + mid + t, x + w, y + h - t),   // bottom-right
            floatArrayOf(x + t, y + h, x + w - t, y + h),         // bottom
            floatArrayOf(x, y + mid + t, x, y + h - t),           // bottom-left
            floatArrayOf(x, y + t, x, y + mid - t),               // top-left
            floatArrayOf(x + t, y + mid, x + w - t, y + mid),     // middle
        )
        // digit must be 0..9 to index SEGMENTS.
        val mask = SEGMENTS[digit]
        for (i in segs.indices) {
            val p = segs[i]
            // Segment i reads bit 6 − i, so the segs order matches the mask: top in bit 6 first,
            // middle in bit 0 last.
            val on = mask shr (6 - i) and 1 == 1
            // Lit segments get a wide translucent glow stroke first and then the solid core; unlit
            // ones are drawn as faint ghosts at alpha 0x1C.
            if (on) { line.strokeWidth = t * 1.9f; line.color = (colour and 0x00FFFFFF) or 0x38000000; canvas.drawLine(p[0], p[1], p[2], p[3], line) }
            line.strokeWidth = t
            line.color = if (on) colour else (colour and 0x00FFFFFF) or 0x1C000000
            canvas.drawLine(p[0], p[1], p[2], p[3], line)
        }
    }

    /**
     * LED colour for the main digits, colon, AM/PM and date of design 15.
     */
    private val segOn = 0xFFFF7A1A.toInt()

    fun neonRings(canvas: Canvas, calendar: Calendar, bounds: RectF) {
        val cx = bounds.centerX(); val cy = bounds.centerY()
        val r = bounds.width() * 0.44f
        // Always includes milliseconds, so these rings sweep whether or not smooth is on.
        val sec = calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND) / 1000f
        val min = calendar.get(Calendar.MINUTE) + sec / 60f
        val hour = calendar.get(Calendar.HOUR) + min / 60f
        // Rings are ringW thick and spaced 1.55 ringW apart inward from r.
        val ringW = r * 0.085f
        listOf(
            Triple(r, sec / 60f, NEON_CYAN),
            Triple(r - ringW * 1.55f, min / 60f, NEON_PINK),
            Triple(r - ringW * 3.1f, hour / 12f, NEON_LIME),
        ).forEach { (radius, progress, colour) ->
            val oval = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
            // Each ring draws a faint full track, then a glow arc at 1.9× width and the solid arc,
            // both arcs starting at 12 o'clock (−90°).
            line.strokeWidth = ringW; line.color = (colour and 0x00FFFFFF) or 0x2E000000
            canvas.drawArc(oval, 0f, 360f, false, line)
            line.strokeWidth = ringW * 1.9f; line.color = (colour and 0x00FFFFFF) or 0x30000000
            canvas.drawArc(oval, -90f, 360f * progress, false, line)
            line.strokeWidth = ringW; line.color = colour
            canvas.drawArc(oval, -90f, 360f * progress, false, line)
        }
        val t = time(calendar)
        // The radius left inside the innermost ring and its stroke; the time is fitted into it.
        val inner = bounds.width() * 0.44f - ringW * 1.55f * 2 - ringW
        text.shader = LinearGradient(cx - inner, 0f, cx + inner, 0f,
            intArrayOf(NEON_CYAN, NEON_PINK, NEON_LIME), null, Shader.TileMode.CLAMP)
        val iss = bold
        centred(canvas, t, cx, cy, fitSize(t, iss, inner * 1.45f, inner * 0.55f, 1f), WHITE, iss)
        text.shader = null
    }

    fun colourDigits(canvas: Canvas, calendar: Calendar, w: Float, h: Float) {
        // Colon removed, so 12-hour times give three digits and 24-hour times four.
        val chars = time(calendar).replace(":", "")
        val black = Typeface.create("sans-serif-black", Typeface.NORMAL)
        val digit = black
        // Size fitted to one "8" in 30% of the width and 76% of the height. Cells are 0.78 of its
        // width, so neighbouring digits overlap.
        val size = fitSize("8", digit, w * 0.3f, h * 0.76f, 1f)
        text.typeface = digit; text.textSize = size; text.textScaleX = 1f
        val cellW = text.measureText("8") * 0.78f
        val gap = cellW * 0.05f
        // Row width: all cells plus one extra gap where the colon goes.
        val total = chars.length * cellW + gap
        var x = (w - total) / 2 + cellW / 2
        val y = h * 0.47f
        val ink = DIGIT_COLOURS
        var colonX = 0f
        // Offscreen layer, so the SCREEN blend lightens overlapping digits against each other; the
        // finished layer is then composited onto the black background.
        val save = canvas.saveLayer(0f, 0f, w, h, null)
        text.xfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
        fill.xfermode = text.xfermode
        for (i in chars.indices) {
            // Before the last two digits, the colon position is recorded between the cells and the
            // gap is added.
            if (i == chars.length - 2) { colonX = x - cellW / 2 + gap / 2; x += gap }
            canvas.save(); canvas.rotate(-2.5f, x, y)
            // Colours cycle through DIGIT_COLOURS by digit position.
            centred(canvas, "${chars[i]}", x, y, size, ink[i % ink.size], digit)
            canvas.restore()
            x += cellW
        }
        fill.color = 0xFFC8CCD4.toInt()
        // The colon dots are drawn inside the layer with the same SCREEN blend.
        canvas.drawCircle(colonX, y - h * 0.17f, h * 0.09f, fill)
        canvas.drawCircle(colonX, y + h * 0.17f, h * 0.09f, fill)
        // Transfer modes are cleared before the layer is restored, because both paints are shared
        // by every face.
        text.xfermode = null; fill.xfermode = null
        canvas.restoreToCount(save)
        // alarm badge, bottom-right, slightly rotated
        alarmText(true)?.let { t ->
            val alarmSize = h * 0.06f; val ax = w * 0.69f
            // Keeps the badge within the view on short heights.
            val ay = minOf(h * 0.92f, h - alarmSize)
            canvas.save(); canvas.rotate(-6f, ax, ay)
            alarmIcon(canvas, ax - alarmSize * 0.9f, ay, alarmSize * 1.1f, RED)
            centred(canvas, t, ax, ay, alarmSize, 0xFFFFFFFF.toInt(), semibold, align = Paint.Align.LEFT)
            canvas.restore()
        }
    }

    fun calendar(canvas: Canvas, calendar: Calendar, bounds: RectF) {
        // Works on a copy, so moving to day 1 leaves the frame's calendar unchanged.
        val first = calendar.clone() as Calendar
        first.set(Calendar.DAY_OF_MONTH, 1)
        // Sunday-first column of day 1: DAY_OF_WEEK is 1 for Sunday, so offset is 0..6.
        val offset = first.get(Calendar.DAY_OF_WEEK) - 1
        val days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Week rows, rounded up: a month starting on Saturday (offset 6) with 31 days needs (6 +
        // 31 + 6) / 7 = 6 rows.
        val rows = (offset + days + 6) / 7
        // Two header rows plus the weeks, with at least 6 rows of height. Four week rows give h /
        // 6, six give h / 8.
        val cellH = bounds.height() / maxOf(rows + 2, 6)
        val cellW = bounds.width() / 7
        val baseSize = minOf(cellH * 0.42f, cellW * 0.42f)

        val loc = Locale.ENGLISH
        val month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, loc).orEmpty().uppercase(loc)
        val mf = baseSize * 1f
        text.typeface = bold; text.textSize = mf; text.textScaleX = 1f
        val monthW = text.measureText(month)
        centred(canvas, month, bounds.left, bounds.top + cellH * 0.5f, mf, RED, bold, align = Paint.Align.LEFT)
        // divider, then the Hijri day and month in Arabic
        line.color = 0xFF3A3A3C.toInt(); line.strokeWidth = mf * 0.06f
        // The divider sits 0.45 of the text size to the right of the month name.
        val dx = bounds.left + monthW + mf * 0.45f
        canvas.drawLine(dx, bounds.top + cellH * 0.5f - mf * 0.55f, dx, bounds.top + cellH * 0.5f + mf * 0.55f, line)
        val hj = hijriDate(calendar)
        // Same triple as design 12: the third value, then a month name picked by hj.second, which
        // must be 1..12.
        val arTxt = "${hj.third} ${ARABIC_MONTHS[hj.second - 1]}"
        centred(canvas, arTxt, dx + mf * 0.45f, bounds.top + cellH * 0.5f, mf, GREY, bold, align = Paint.Align.LEFT)

        // Weekday initials, Sunday in grey and the rest in hues matching the day columns below.
        listOf("S", "M", "T", "W", "T", "F", "S").forEachIndexed { i, l ->
            centred(canvas, l, bounds.left + cellW * (i + 0.5f), bounds.top + cellH * 1.5f,
                baseSize * 0.95f, if (i == 0) GREY else hue(i, 7, 0.6f, 1f), semibold)
        }
        val today = calendar.get(Calendar.DAY_OF_MONTH)
        for (day in 1..days) {
            // Grid slot from the month offset. Row 0 is the first week, drawn 2.5 cells down,
            // below the two header rows.
            val cell = offset + day - 1
            val col = cell % 7; val row = cell / 7
            val x = bounds.left + cellW * (col + 0.5f)
            val y = bounds.top + cellH * (row + 2.5f)
            // Today's number is drawn in white on a red disc.
            if (day == today) {
                fill.color = RED
                canvas.drawCircle(x, y, minOf(cellH, cellW) * 0.43f, fill)
                centred(canvas, "$day", x, y, baseSize, 0xFFFFFFFF.toInt(), bold)
            } else {
                centred(canvas, "$day", x, y, baseSize, if (col == 0) GREY else hue(col, 7, 0.3f, 1f), semibold)
            }
        }
    }

    /**
     * Distance from the centre to the edge of a box with half-width [r] and
     * half-height [halfHeight], along [deg] (0 = 12 o'clock).
     */
    fun toBox(deg: Double, r: Float, halfHeight: Float): Float {
        // Square dials pass r for both half-sizes; analogWide passes rx and ry.
        val rad = Math.toRadians(deg)
        // Distance to the edge of a box along the ray: the ray hits whichever side it reaches
        // first. With r = halfHeight = 100 at 45°, this gives 1 / (0.7071 / 100) ≈ 141. The sin term
        // goes with r, so r is the horizontal half-size.
        return 1f / maxOf(abs(sin(rad)).toFloat() / r, abs(cos(rad)).toFloat() / halfHeight)
    }

    /** Radial stroke from [r1] to [r2] along [deg] (0 = 12 o'clock). */
    fun ray(canvas: Canvas, cx: Float, cy: Float, deg: Double, r1: Float, r2: Float, width: Float, colour: Int) {
        // Unit vector for angles measured clockwise from 12 o'clock: 90° gives (1, 0), which is 3
        // o'clock, because screen y grows downward.
        val a = Math.toRadians(deg)
        val ux = sin(a).toFloat(); val uy = -cos(a).toFloat()
        line.color = col(colour); line.strokeWidth = width
        canvas.drawLine(cx + ux * r1, cy + uy * r1, cx + ux * r2, cy + uy * r2, line)
    }

    fun hands(canvas: Canvas, calendar: Calendar, cx: Float, cy: Float, size: Float, color: Int) {
        // Minutes include the second fraction. Hour degrees are (HOUR + minutes / 60) × 30, so
        // 3:30:00 gives 105° for the hour hand and 180° for the minute hand.
        val m = calendar.get(Calendar.SECOND) / 60.0 + calendar.get(Calendar.MINUTE)
        val h = (m / 60.0 + calendar.get(Calendar.HOUR)) * 30
        val sz = size * 0.065f
        hand(canvas, cx, cy, h, size * 0.52f, sz, 0xFFFF6B6BL.toInt()) // hour
        hand(canvas, cx, cy, m * 6, size * 0.86f, sz, 0xFF64D2FFL.toInt())  // minute
        secondHand(canvas, cx, cy, secondDeg(calendar), size * 0.95f, size * 0.013f, color)
    }

    /** Colour wheel position [hour] of [total], starting at 200°. */
    fun hue(hour: Int, total: Int, sat: Float, value: Float): Int =
        Color.HSVToColor(floatArrayOf(((hour.toFloat() / total) * 360f + 200f) % 360f, sat, value))

    /** Seconds as degrees; sweeps when [smooth], steps on the second otherwise. */
    fun secondDeg(calendar: Calendar): Double =
        (calendar.get(Calendar.SECOND) + if (smooth) calendar.get(Calendar.MILLISECOND) / 1000.0 else 0.0) * 6.0

    /**
     * Fraction of the current minute, from 0 up to just under 1, following [smooth] the same way
     * secondDeg does.
     */
    fun secFrac(calendar: Calendar): Float =
        (calendar.get(Calendar.SECOND) + if (smooth) calendar.get(Calendar.MILLISECOND) / 1000f else 0f) / 60f

    /** Seconds hand: counterweight tail, thin stem, small round head. */
    fun secondHand(canvas: Canvas, cx: Float, cy: Float, deg: Double, length: Float, width: Float, color: Int) {
        val a = Math.toRadians(deg)
        val dx = sin(a).toFloat(); val dy = -cos(a).toFloat()
        line.color = col(color); line.strokeWidth = width
        // The tail extends 18% of the length behind the centre.
        canvas.drawLine(cx - dx * length * 0.18f, cy - dy * length * 0.18f, cx + dx * length, cy + dy * length, line)
        // Hub: a coloured disc 2.6× the stroke width, with a black centre 1.1× wide.
        fill.color = col(color); canvas.drawCircle(cx, cy, width * 2.6f, fill)
        fill.color = 0xFF000000.toInt(); canvas.drawCircle(cx, cy, width * 1.1f, fill)
    }

    /** Hand with a thin neck near the centre and the full width beyond. */
    fun hand(canvas: Canvas, cx: Float, cy: Float, deg: Double, length: Float, width: Float, color: Int) {
        val a = Math.toRadians(deg)
        val dx = sin(a).toFloat(); val dy = -cos(a).toFloat()
        line.color = col(color); line.strokeWidth = width * 0.4f
        // A neck at 40% of the width for the first 18% of the length; full width from there to the
        // tip.
        canvas.drawLine(cx, cy, cx + dx * length * 0.18f, cy + dy * length * 0.18f, line)
        line.strokeWidth = width
        canvas.drawLine(cx + dx * length * 0.18f, cy + dy * length * 0.18f, cx + dx * length, cy + dy * length, line)
    }

    // endregion

    override fun onTouchEvent(event: MotionEvent): Boolean =
        swipe.onTouchEvent(event) || super.onTouchEvent(event)

    companion object {
        /** Added to the system time when drawing. */
        @Volatile var offsetMs: Long = 0L
        // One name per face index, 18 in order, matching the wrap in the design setter.
        val NAMES = listOf("Analog bars", "Digital square", "Analog wide",
            "Big digits", "Analog numbers", "Analog square", "Calendar", "Colour digits", "Neon rings", "Flip cards", "Words", "Sun arc", "Gradient", "Orbit", "Binary", "LED", "Dashboard", "Progress")
        // Cycled by digit position in colourDigits.
        val DIGIT_COLOURS = intArrayOf(0xFFF49B5A.toInt(), 0xFF1060B0.toInt(), 0xFFE06C1E.toInt(), 0xFF1060B0.toInt())
        val TICK_FAINT = 0xFF6E6E73.toInt()
        // Indexed by the Hijri month number minus one.
        val HIJRI_EN = listOf("Muharram","Safar","Rabi al-Awwal","Rabi al-Thani","Jumada al-Ula","Jumada al-Akhirah","Rajab","Shaban","Ramadan","Shawwal","Dhu al-Qadah","Dhu al-Hijjah")
        val NEON_CYAN = 0xFF00E5FF.toInt(); val NEON_PINK = 0xFFFF2D95.toInt(); val NEON_LIME = 0xFFB4FF39.toInt()
        val SUN = 0xFFFFB020.toInt(); val MOON = 0xFF7FA8FF.toInt()
        val WHITE = 0xFFEEECF5.toInt(); val LAVENDER = 0xFFC9C7D9.toInt()
        val RED = 0xFFFF3B30.toInt(); val ORANGE = 0xFFFF9F0A.toInt(); val YELLOW = 0xFFFFD60A.toInt(); val PURPLE = 0xFF6E66FF.toInt()
        /** Time zone to draw in; null means the device default. */
        @Volatile var zone: TimeZone? = null
        val GREY = 0xFF8E8E93.toInt()
        /** Lit segments per digit: top in bit 6, then clockwise, middle in bit 0. */
        val SEGMENTS = intArrayOf(126, 48, 109, 121, 51, 91, 95, 112, 127, 123)
        // Indexed by minutes / 5 for 5 to 30 minutes; entry 0 is never drawn because on-the-hour
        // times skip the minute line.
        val MINUTE_WORDS = listOf("", "FIVE", "TEN", "QUARTER", "TWENTY", "TWENTY-FIVE", "HALF")
        // Twelve entries, indexed like HIJRI_EN by the Hijri month number minus one.
        val ARABIC_MONTHS = listOf("\u0645\u062d\u0631\u0645", "\u0635\u0641\u0631",
            "\u0631\u0628\u064a\u0639 \u0627", "\u0631\u0628\u064a\u0639 \u0662", "\u062c\u0645\u0627 \u0627",
            "\u062c\u0645\u0627 \u0662", "\u0631\u062c\u0628", "\u0634\u0639\u0628\u0627\u0646",
            "\u0631\u0645\u0636\u0627\u0646", "\u0634\u0648\u0627\u0644",
            "\u0630\u0648 \u0627\u0644\u0642\u0639\u062f\u0629", "\u0630\u0648 \u0627\u0644\u062d\u062c\u0629")
    }
}
