package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.graphics.Paint
import android.graphics.Rect
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obtevan.myandroidauto.ClockView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlin.random.nextInt

class CarActivity : Activity(), ScreenService.Listener {

    var service: ScreenService? = null
    var thinBar = false           // top row is shrunk into the bar
    lateinit var statusLine: TextView   // status chip: date, time and car icon
    var obdBeside = false         // OBD tiles: value and unit side by side
    var obdTileW = 0              // OBD tile width
    var obdTileH = 0
    lateinit var toolbar: LinearLayout
    lateinit var toolbarLeft: LinearLayout
    lateinit var navStop: ImageButton
    lateinit var navReroute: ImageButton
    lateinit var navVoice: ImageButton

    var chipHighlighted = false   // status chip has a highlight background
    val obdValues = ArrayList<TextView>()
    val obdLabels = ArrayList<TextView>()
    val obdUnits = ArrayList<TextView>()
    var mirrorTurned = false        // mirror is rotated a quarter turn
    var mileageSizePercent = 0
    lateinit var mirrorView: TextureView
    var dashFrame: View? = null
    fun signIcon(res: Int, color: Int): ImageSpan {
        // mutate() so the tint does not spread to other users of the same drawable.
        val d = getDrawable(res)!!.mutate()
        d.setTint(color)
        // The icon is 1.2 times the chip's text size, square.
        val px = (statusLine.textSize * 1.2f).toInt()
        d.setBounds(0, 0, px, px)
        return ImageSpan(d, ImageSpan.ALIGN_BOTTOM)
    }

    lateinit var mileageView: TextView

    // Sizes the mileage digits to fill their parent right of the left toolbar and
    // below the top row, keeping a 12dp margin on the far sides.
    fun sizeMileage() {
        val anchor = mileageView.parent as? View ?: return
        val surface = anchor.height
        val surfaceW = anchor.width
        // Before layout the parent has no size; sizing is skipped until it does.
        if (surface <= 0 || surfaceW <= 0) return
        val dp = resources.displayMetrics.density
        val rect = IntArray(2)
        anchor.getLocationInWindow(rect)
        // Left edge 10dp past the left toolbar, top edge 6dp below the top row.
        // mileageSizePercent caps the digits' height as a share of the parent.
        val barEdges = sizeMileageEdges(toolbarLeft, rect)
        val leftEdge = if (barEdges != null) barEdges[2] + (10 * dp).toInt() else (14 * dp).toInt()
        val topEdges = sizeMileageEdges(getTopRow(), rect)
        val topEdge = if (topEdges != null) topEdges[3] + (6 * dp).toInt() else (12 * dp).toInt()
        val margin = (12 * dp).toInt()
        // An empty text still gets "88" measured, so there are real bounds.
        val text = mileageView.text.toString().ifEmpty { "88" }
        val mp = mileageView.paint
        // A copy, so probing at size 100 leaves the view's own paint alone.
        val probe = Paint(mp).apply { textSize = 100f }
        val mb = Rect()
        probe.getTextBounds(text, 0, text.length, mb)
        // Bounds top is negative above the baseline, so its negation is the cap height; clamped to
        // 1 so the divisions below never divide by zero.
        val capH = max(1, -mb.top)          // cap height at text size 100
        val inkW = max(1, mb.width())       // ink width at text size 100
        val maxHpx = min(surface * mileageSizePercent / 100f,
            (surface - topEdge - margin).toFloat()) // size slider, capped by the room below the top row
        val maxWpx = (surfaceW - leftEdge - margin).toFloat()
        // Ink scales linearly with text size, so this is the size whose cap height equals maxHpx;
        // e.g. maxHpx 300 and capH 70 give 428.6.
        val byHeight = maxHpx * 100f / capH
        // If that size would overflow the width, size by width instead; never below 10px.
        val txt = (if (byHeight * inkW / 100f > maxWpx) maxWpx * 100f / inkW else byHeight).coerceAtLeast(10f)
        // setTextSize only when the size drifts by more than a pixel
        if (abs(mileageView.textSize - txt) > 1f) mileageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt)
        probe.textSize = txt
        probe.getTextBounds(text, 0, text.length, mb)             // fresh after sizing
        // Shift so the glyph ink, not the font box, starts at the margins.
        val up = -probe.fontMetrics.ascent
        // up is the baseline's depth from the view top and mb.top the ink top above the baseline;
        // e.g. ascent -93 and top -70 shift the view up 23px so the ink touches the top margin.
        mileageView.translationY = -(up + mb.top)
        // Cancels the left side bearing so the ink starts at leftEdge.
        mileageView.translationX = -mb.left.toFloat()
        val lp = mileageView.layoutParams as FrameLayout.LayoutParams
        // Only reassigning layoutParams on change avoids a relayout when nothing moved.
        if (lp.leftMargin != leftEdge || lp.topMargin != topEdge) {
            // marginStart is set too so the resolved start margin agrees with leftMargin.
            lp.leftMargin = leftEdge; lp.topMargin = topEdge; lp.marginStart = leftEdge
            mileageView.layoutParams = lp
        }
    }

    /** Size one tile's label/value/unit in pixels to fit the tile less a 16dp inset. */
    fun sizeObdTile(i: Int) {
        // Only the value list is bounds-checked; label and unit lists must be at least as long.
        val value = obdValues.getOrNull(i) ?: return
        val label = obdLabels[i]
        val unit = obdUnits[i]
        val dp = resources.displayMetrics.density
        val availW = obdTileW - 16 * dp
        val availH = obdTileH - 16 * dp
        if (availW <= 0f || availH <= 0f) return
        val m = android.graphics.Paint().apply { textSize = 100f }
        val labelW = m.measureText(label.text.toString())
        val unitW = m.measureText(unit.text.toString())
        // Bold is set only after the label and unit widths are taken, so only the value is
        // measured bold.
        m.typeface = android.graphics.Typeface.DEFAULT_BOLD
        val valueW = m.measureText(value.text.toString())
        // Widths were measured at size 100, so availW * 100 / width is the size that fills availW;
        // e.g. availW 300 and valueW 150 give 200px.
        val valueSize = (if (obdBeside) {
            // Value and unit side by side: the unit at a quarter of the value's
            // size plus a 6dp gap, capped by the height.
            val widthPct = availW * 100f / (valueW + 0.25f * unitW + 6 * dp).coerceAtLeast(1f) // value + unit gap, pct
            min(availH / 1.5250001f, widthPct)
        } else {
            // Value alone fills the width, capped by the height.
            min(availH / 1.8000001f, availW * 100f / valueW.coerceAtLeast(1f))
        }).coerceIn(20f * dp, 400f * dp)
        val labelSize = min(0.22f * valueSize, availW * 100f / labelW.coerceAtLeast(1f))
            .coerceIn(10f * dp, 36f * dp)
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSize)
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize)
        // Beside layout keeps the unit at a quarter of the value, matching the width sum above.
        unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (obdBeside) valueSize * 0.25f else labelSize)
    }

    /** Scale [toolbar]'s image buttons, between 55% and full size, so the
     *  stacked buttons fit in [availWidth] px. Skips buttons already sized. */
    fun sizeToolbar(toolbar: LinearLayout, availWidth: Int) {
        val dp = resources.displayMetrics.density
        val buttons = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>()
        // Hidden buttons don't count, except the navigation ones
        val counted = buttons.filter {
            // Navigation buttons count even when GONE, so the scale does not change as they appear
            // or disappear.
            it.visibility != View.GONE || it === navStop || it === navReroute || it === navVoice
        }
        // Full-size length in dp: padding plus each button and its gap
        var idealDp = 24
        for (button in counted) idealDp += (if (button === navStop) 64 else 56) + 10
        // e.g. 400px at density 2 is 200dp; five ordinary buttons need 24 + 5 × 66 = 354dp, so
        // scale is about 0.565.
        val scale = (availWidth / dp / idealDp).coerceIn(0.55f, 1f)
        for (child in buttons) {
            // navStop is larger than the other buttons
            val px = ((if (child === navStop) 64 else 56) * scale * dp).toInt()
            val bp = child.layoutParams as LinearLayout.LayoutParams
            // A button whose height already matches is assumed to have its width, margin and
            // padding set too.
            if (bp.height == px) continue
            bp.width = px
            bp.height = px
            // Gaps go only between buttons, not above the first.
            bp.topMargin = if (child === buttons.first()) 0
                           else (10 * scale * dp).toInt()
            child.layoutParams = bp
            val pad = ((if (child === navStop) 16 else 14) * scale * dp).toInt()
            child.setPadding(pad, pad, pad, pad)
        }
    }

    fun sizeToolbars(availWidth: Int) { sizeToolbar(toolbar, availWidth); sizeToolbar(toolbarLeft, availWidth) }

    /** Draws [view] at half resolution into an ImageView laid over it in the
     *  decor; null if the view has no size or the picture fails. */
    fun snapshotOver(view: View): ImageView? {
        if (view.width <= 0 || view.height <= 0) return null
        val bmp = try {
            // Half width and height in RGB_565 keeps the bitmap small; a zero dimension makes
            // creation throw, which returns null.
            android.graphics.Bitmap.createBitmap(view.width / 2, view.height / 2,
                android.graphics.Bitmap.Config.RGB_565)
        } catch (t: Throwable) { return null }
        try {
            // The 0.5 scale fits the full-size view into the half-size bitmap.
            android.graphics.Canvas(bmp).apply { scale(0.5f, 0.5f); view.draw(this) }
        } catch (t: Throwable) { cycleLog("picture failed: $t"); bmp.recycle(); return null }
        return ImageView(this).apply {
            setImageBitmap(bmp)
            scaleType = ImageView.ScaleType.FIT_XY   // stretch back to the view's size
            val loc = IntArray(2)
            view.getLocationInWindow(loc)
            (window.decorView as ViewGroup).addView(this,
                FrameLayout.LayoutParams(view.width, view.height).apply { leftMargin = loc[0]; topMargin = loc[1] })
        }
    }

    fun startBar(show: Boolean) {
        getTopRow().translationZ = if (show) 60f else 0f
        // The dash frame is hidden when the bar is shown, never restored here.
        if (show) dashFrame?.visibility = View.INVISIBLE
        if (!show) {
            findViewById<View>(R.id.mirrorSwitch).visibility = View.VISIBLE
            return
        }
        if (service == null || !service!!.connected) waitingStatus()
        thinBar = true
        getTopRow().apply {
            scaleX = 0.62f
            scaleY = 0.62f
            pivotY = 0f   // scale from the top edge
            alpha = 1f
            (layoutParams as FrameLayout.LayoutParams).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; rightMargin = 0; leftMargin = 0 }
            // Reassigning the params applies the new gravity and margins.
            layoutParams = layoutParams
            centreTopRow()
        }
    }

    fun toggleMute() {
        service ?: return
        // Missing music state counts as not muted, so a mute is sent.
        val muted = service?.state?.optJSONObject("music")?.optBoolean("muted") == true
        service?.music(if (muted) "unmute" else "mute") {}
    }

    /** Runs [render] with a randomly chosen enter animation on [view]; the fade
     *  variant renders only once the view has faded out. */
    fun transition(view: View, render: () -> Unit) {
        view.cancelTween()   // stop any running tween
        // Slide distances: the view's own size, or the screen's while unmeasured
        val offWidth = view.width.toFloat().takeIf { it > 0f }
            ?: resources.displayMetrics.widthPixels.toFloat()
        val offHeight = view.height.toFloat().takeIf { it > 0f }
            ?: resources.displayMetrics.heightPixels.toFloat()
        // The range is inclusive, giving eight variants; 7 falls to else.
        when (Random.nextInt(0..7)) {
            0 -> { // grow in from 60%
                render()
                view.alpha = 0f; view.scaleX = 0.6f; view.scaleY = 0.6f
                transitionSettle(view).start()
            }
            1 -> { // shrink in from 140%
                render()
                view.alpha = 0f; view.scaleX = 1.4f; view.scaleY = 1.4f
                transitionSettle(view).start()
            }
            2 -> { // fade in place
                render()
                view.alpha = 0f
                transitionSettle(view).start()
            }
            3 -> { // fade out, render, fade back in
                val tween = view.tween()
                tween.alpha(0f)
                tween.setDuration(225L)
                // Rendering waits until the fade-out ends, so the old content never shows in new
                // form.
                tween.end = { render(); transitionSettle(view).start() }
                tween.start()
            }
            4 -> { // slide in from the right
                render()
                view.translationX = offWidth
                transitionSettle(view).start()
            }
            5 -> { // slide in from the left
                render()
                view.translationX = -offWidth
                transitionSettle(view).start()
            }
            6 -> { // rise from below
                render()
                view.translationY = offHeight
                transitionSettle(view).start()
            }
            else -> { // drop from above
                render()
                view.translationY = -offHeight
                transitionSettle(view).start()
            }
        }
    }

    /** While [mirrorTurned], rotates the mirror a quarter turn counter-clockwise
     *  about the view's centre, swapping its axes to fill the w×h view. */
    fun turnMirror(w: Int, h: Int) {
        if (w <= 0 || h <= 0) return
        val m = android.graphics.Matrix()
        if (mirrorTurned) {
            val cx = w / 2f
            val cy = h / 2f
            // Scaling by h/w and w/h first, then rotating, fills the view; e.g. 1920×1080 scales x
            // by 0.5625 and y by 1.778 before the turn.
            m.postScale(h.toFloat() / w, w.toFloat() / h, cx, cy)
            m.postRotate(-90f, cx, cy)
        }
        // When not turned the identity matrix resets any earlier rotation.
        mirrorView.setTransform(m)
    }

    /** Status chip while waiting: date, time and the car icon; hides the zoom
     *  and mirror buttons. */
    fun waitingStatus() {
        // ClockView's zone and offset, falling back to the device zone
        val zone = ClockView.zone
        val tz = zone ?: java.util.TimeZone.getDefault()
        // offsetMs shifts the wall clock to match ClockView.
        val epochMs = System.currentTimeMillis() + ClockView.offsetMs
        setTextIfChanged(statusLine, SpannableStringBuilder().apply {
            // date and time each follow the system format, in the clock's zone
            append(android.text.format.DateFormat.getMediumDateFormat(this@CarActivity).apply { this.timeZone = tz }.format(java.util.Date(epochMs)))
            append("  ")
            append(android.text.format.DateFormat.getTimeFormat(this@CarActivity).apply { this.timeZone = tz }.format(java.util.Date(epochMs)))
            append("   ")
            val start = length
            // The span draws the icon in place of this one character.
            append("c")   // placeholder under the icon span
            setSpan(signIcon(R.drawable.ic_car, 0xFFFFD600.toInt()),
                start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        })
        // The background is reset only once, when leaving the highlight.
        if (chipHighlighted) {
            chipHighlighted = false
            statusLine.setBackgroundResource(R.drawable.card)
        }
        statusLine.visibility = View.VISIBLE
        for (id in intArrayOf(R.id.zoomIn, R.id.zoomOut, R.id.mirrorSwitch))
            findViewById<View>(id).visibility = View.GONE
    }

    // A list row: one-line title, optional dim subtitle, clickable when [link] is set.
    fun ytRow(title: String, meta: String, link: String?): LinearLayout =

        LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val dp = resources.displayMetrics.density
        setPadding((12 * dp).toInt(), (10 * dp).toInt(), (12 * dp).toInt(), (10 * dp).toInt())
        // Only clickable rows get a pressed-state background.
        if (link != null) setBackgroundResource(android.R.drawable.list_selector_background)
        addView(TextView(this@CarActivity).apply { text = title; textSize = 20f; maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END; setTextColor(androidx.core.content.ContextCompat.getColor(this@CarActivity, R.color.text)) })
        if (meta.isNotEmpty()) addView(TextView(this@CarActivity).apply { text = meta; textSize = 14f; maxLines = 1; setTextColor(androidx.core.content.ContextCompat.getColor(this@CarActivity, R.color.text_dim)) })
        if (link != null) setOnClickListener { servicePlayer.playLocal(this@CarActivity, link) }
    }
}
