package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.obtevan.myandroidauto.ClockView

class CarActivity : Activity(), ScreenService.Listener {

    lateinit var content: LinearLayout
    lateinit var musicPane: View
    lateinit var mapPane: View
    lateinit var musicBar: View
    lateinit var leftPlayPause: ImageButton
    lateinit var leftPrev: ImageButton
    lateinit var leftNext: ImageButton
    lateinit var music: List<MusicViews>
    var nextFromCard = false
    var nextFadeIn = false
    var shownLayout: String? = null
    val centreOnLayout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> centreTopRow() }
    var showMusic = true
    var showMap = true
    var showDash = false
    var showClock = false
    var showPhotos = false
    var thinBar = false
    var obdTilesKey: String? = null
    val dashHomes = ArrayList<Triple<View, Int, ViewGroup.LayoutParams>>()
    val photoShow by lazy { PhotoShow(findViewById(R.id.photosPane)) }

    var showObd = false
    var clockView: ClockView? = null
    var clockButtonsAt = 0L

    fun applyLayout(layout: String) {
        if (layout == shownLayout) return
        val first = shownLayout == null
        shownLayout = layout
        showDash = layout == "dash"
        showObd = layout == "obd"
        showClock = layout == "clock"
        showPhotos = layout == "photos"
        // "dash" shows both map and music, "map" and "music" show only their own pane, and obd,
        // clock and photos show neither.
        showMap = layout != "music" && !showObd && !showClock && !showPhotos
        showMusic = layout != "map" && !showObd && !showClock && !showPhotos
        if (showDash) dashSections()
        // Read before applyPanes runs, so this is also true on the change that leaves Dash,
        // because dashHomes is still filled then.
        val onDash = showDash || dashHomes.isNotEmpty()
        val root = content.parent as View
        val card = if (nextFromCard) dashCardFor(layout) else null
        // The two flags are one-shot: they are copied here and cleared, so only this layout change
        // uses them, even if it returns early below.
        val nextFadeIn = nextFadeIn
        this.nextFromCard = false
        this.nextFadeIn = false
        // The first layout and "mirror" switch with no animation.
        val animate = !first && layout != "mirror"
        if (animate) {
            // From a dashboard card tap: the new page grows out of the tapped card.
            if (card != null && root.width > 0 && root.height > 0) {
                root.cancelTween()
                // Reset any leftover transform first so the snapshot shows the page unscaled and
                // unfaded.
                root.alpha = 1f; root.scaleX = 1f; root.scaleY = 1f
                root.translationX = 0f; root.translationY = 0f
                val t0 = SystemClock.uptimeMillis()
                val snap = snapshotOver(root)
                val cap = SystemClock.uptimeMillis() - t0
                applyPanes()
                // Runs after the new panes are laid out, so root's size here belongs to the new
                // page.
                afterLayout(root) {
                    // Grow the new page out of the card, then drop the snapshot of the old one
                    root.pivotX = card.centerX()
                    root.pivotY = card.centerY()
                    // Start scale is card size over page size, e.g. a 400 px wide card on a 1600
                    // px page starts at 0.25 and grows to 1.
                    root.scaleX = card.width() / root.width
                    root.scaleY = card.height() / root.height
                    root.animate().scaleX(1f).scaleY(1f).setDuration(600L)
                        .withEndAction { (snap?.parent as? ViewGroup)?.removeView(snap) }.start()
                }
            } else if (nextFadeIn && first.not() && root.width > 0 && root.height > 0) {
                // A still snapshot of the page hides the layout underneath, then fades away to
                // reveal it.
                root.cancelTween()
                root.alpha = 1f; root.scaleX = 1f; root.scaleY = 1f
                root.translationX = 0f; root.translationY = 0f
                val t0 = SystemClock.uptimeMillis()
                val snap = snapshotOver(root)
                val cap = SystemClock.uptimeMillis() - t0
                if (snap == null) root.alpha = 0f // couldn't cover it — bring the page in instead
                applyPanes()
                afterLayout(root) {
                    if (snap != null) snap.animate().alpha(0f).setDuration(600L)
                        .withEndAction { (snap.parent as? ViewGroup)?.removeView(snap) }.start()
                    else root.tween().apply { alpha(1f); setDuration(600L); end = null; start() }
                }
            } else if (nextFadeIn) {
                // Fade the page in, no zoom.
                root.cancelTween()
                applyPanes()
                root.scaleX = 1f; root.scaleY = 1f; root.translationX = 0f; root.translationY = 0f
                root.alpha = 0f
                root.tween().apply { alpha(1f); setDuration(600L); end = null; start() }
            } else {
                val from = if (onDash) root else content
                transition(from) { applyPanes() }
            }
        } else {
            applyPanes()
        }
    }

    fun applyPanes() {
        // Sections join the dashboard only on Dash and go back to their places in content when
        // the layout leaves it.
        if (showDash && dashHomes.isEmpty()) {
            listOf(musicPane, findViewById<View>(R.id.photosPane), mapPane, obdPane, clockPane)
                .filter { it.parent === content }
                .forEach { v -> dashHomes += Triple(v, content.indexOfChild(v), v.layoutParams) }
            dashHomes.forEach { (v, _, _) ->
                content.removeView(v)
                dashGrid.addView(v, ViewGroup.LayoutParams(-1, -1))
            }
            content.visibility = View.GONE
            dashGrid.visibility = View.VISIBLE
            obdTilesKey = "" // force a fresh, correctly-sized layout pass
            // Posted so the tiles render after the pane change has been laid out.
            obdGrid.post { renderObd(true) }
            // Hide the dashboard frame while the start clock is showing
            dashGrid.frame.visibility = if (findViewById<View>(R.id.startClock).visibility == View.VISIBLE) View.INVISIBLE
                                        else View.VISIBLE
        } else if (!showDash && dashHomes.isNotEmpty()) {
            dashHomes.forEach { (v, _, _) -> dashGrid.removeView(v) }
            // Re-adding in rising index order puts each earlier section in place before later
            // ones. Clamping to childCount puts any index past the end at the end.
            for ((v, index, params) in dashHomes.sortedBy { it.second }) {
                val at = index.coerceAtMost(content.childCount)
                content.addView(v, at, params) // leave the dashboard: back to normal places
            }
            dashHomes.clear()
            dashGrid.visibility = View.GONE
            dashGrid.frame.visibility = View.GONE
            content.visibility = View.VISIBLE
            obdTilesKey = "" // force a fresh, correctly-sized layout pass
            obdGrid.post { renderObd(true) }
        }
        // Thin top bar for Dash, photos, OBD and the music-only layout.
        thinBar = showDash || showPhotos || showObd || (showMusic && !showMap)
        val dp = resources.displayMetrics.density
        // 28 dp under the thin bar off Dash, 84 dp otherwise; at density 2 that is 56 px or 168
        // px.
        val topGap = ((if (thinBar && !showDash) 28 else 84) * dp).toInt() // under top bar
        if (musicPane.paddingTop != topGap) musicPane.setPadding(
            musicPane.paddingLeft, topGap, musicPane.paddingRight, musicPane.paddingBottom
        )
        // The OBD bar and its controls are hidden on Dash
        listOf(
            findViewById<View>(R.id.obdPrev).parent as View,
            findViewById<View>(R.id.obdToBoth).parent as View,
            findViewById<View>(R.id.obdStatus),
            findViewById<View>(R.id.obdHud),
        ).forEach { it.visibility = if (showDash) View.GONE else View.VISIBLE }
        // Leave room under the full top bar only when it is shown.
        obdPane.setPadding((6 * dp).toInt(), ((if (showDash || thinBar) 6 else 78) * dp).toInt(),
            (6 * dp).toInt(), (6 * dp).toInt())
        // On Dash the tiles fill the whole pane; elsewhere they keep start and bottom margins.
        (obdGrid.layoutParams as FrameLayout.LayoutParams).let {
            val bl = if (showDash) 0 else (84 * dp).toInt()
            val bb = if (showDash) 0 else (44 * dp).toInt()
            // Layout params are reassigned only on a real change, and obdTilesKey is cleared so
            // the tiles re-render for the new size.
            if (it.marginStart != bl || it.bottomMargin != bb) {
                it.marginStart = bl; it.leftMargin = bl; it.bottomMargin = bb
                obdGrid.layoutParams = it; obdTilesKey = ""
            }
        }
        mapPane.visibility = if (showMap) View.VISIBLE else View.GONE
        obdPane.visibility = if (showObd) View.VISIBLE else View.GONE
        clockPane.visibility = if (showClock) View.VISIBLE else View.GONE
        findViewById<View>(R.id.photosPane).visibility = if (showPhotos) View.VISIBLE else View.GONE

        // The slideshow starts once on entering photos and advances only if there is at least one
        // photo. Leaving photos stops it and drops the pending advance.
        photoShow.apply { if (showPhotos) { if (!running) { running = true; if (count > 0) next() } } else { running = false; handler.removeCallbacks(advance) } }
        // On the clock layout the top row dims and moves over to the right.
        run {
            val onClock = showClock && !showDash
            topRow.alpha = if (onClock) 0.35f else 1f
            // Removing first keeps the listener attached exactly once, however often this runs.
            topRow.removeOnLayoutChangeListener(centreOnLayout)  // never added twice
            topRow.addOnLayoutChangeListener(centreOnLayout)
            if (thinBar && dashBar.parent == null) (content.parent as ViewGroup).let {
                val i = it.indexOfChild(topRow)
                // Inserting at topRow's index pushes topRow one place up, so it draws over the
                // bar. If topRow is not found, the bar goes to the bottom.
                it.addView(dashBar, if (i < 0) 0 else i,
                    FrameLayout.LayoutParams(-1, (44 * resources.displayMetrics.density).toInt(), Gravity.TOP))
            }
            dashBar.visibility = if (thinBar) View.VISIBLE else View.GONE
            dashBar.setBackgroundColor(when {
                showDash -> 0xFF0B0F12.toInt()
                showObd || showPhotos -> 0xFF000000.toInt()
                else -> getColor(R.color.panel)
            })
            centreTopRow()
            // 44 dp matches the height the bar is added with above, so content starts just under
            // it.
            val topPad = if (thinBar && !showDash) (44 * resources.displayMetrics.density).toInt() else 0
            if (content.paddingTop != topPad) content.setPadding(content.paddingLeft, topPad, content.paddingRight, content.paddingBottom)
            // Pivot at top centre: the 0.62 scale shrinks the row toward the top edge without
            // shifting it sideways.
            topRow.pivotX = topRow.width / 2f; topRow.pivotY = 0f
            topRow.scaleX = if (thinBar) 0.62f else 1f
            topRow.scaleY = if (thinBar) 0.62f else 1f
            (topRow.layoutParams as FrameLayout.LayoutParams).let {
                val d = resources.displayMetrics.density
                val gr = if (!thinBar && onClock) Gravity.END or Gravity.TOP else Gravity.TOP or Gravity.CENTER_HORIZONTAL
                val mr = if (onClock) (110 * d).toInt() else 0  // inset from the right edge
                val ml = 0  // scale pivots from center — no skew
                if (it.gravity != gr || it.rightMargin != mr || it.leftMargin != ml) {
                    it.gravity = gr; it.rightMargin = mr; it.leftMargin = ml; topRow.layoutParams = it
                }
            }
        }

        if (showClock) {
            // The clock view is built only on the first visit; later visits just show its buttons
            // again.
            if (clockView != null) fadeClockButtons()
            else {
                val persist = getSharedPreferences("link", MODE_PRIVATE)
                val clock = ClockView(this).apply {
                    design = persist.getInt("clockDesign", 0)
                    hud = persist.getBoolean("clockHud", false)
                    white = persist.getBoolean("clockWhite", false)
                    smooth = persist.getBoolean("clockSmooth", false)
                    // A HUD clock is mirrored horizontally; the hud button flips it back and forth
                    // the same way.
                    scaleX = if (hud) -1f else 1f
                    setOnClickListener { clockButtonsAt = SystemClock.elapsedRealtime(); fadeClockButtons() }
                }
                clockView = clock
                clock.apply {
                    onDesignSwiped = { persist.edit().putInt("clockDesign", design).apply() }
                    clockPane.addView(this, 0, FrameLayout.LayoutParams(-1, -1))
                    val style = this@CarActivity.findViewById<TextView>(R.id.clockDesign)
                    val hud = this@CarActivity.findViewById<TextView>(R.id.clockHud)
                    val play = this@CarActivity.findViewById<TextView>(R.id.clockPlay)
                    val white = this@CarActivity.findViewById<TextView>(R.id.clockWhite)
                    val smooth = this@CarActivity.findViewById<TextView>(R.id.clockSmooth)
                    setPlaying(persist.getBoolean("clockPlaying", false))
                    // Each button changes the clock, saves the new value under the "link"
                    // preferences, then refreshes all button labels.
                    white.setOnClickListener { this@apply.white = !this@apply.white; persist.edit().putBoolean("clockWhite", this@apply.white).apply()
                        setUpClockShow(style, this, play, hud, white, smooth) }
                    smooth.setOnClickListener { this@apply.smooth = !this@apply.smooth; persist.edit().putBoolean("clockSmooth", this@apply.smooth).apply()
                        setUpClockShow(style, this, play, hud, white, smooth) }
                    style.setOnClickListener { this@apply.design = this@apply.design + 1; persist.edit().putInt("clockDesign", this@apply.design).apply()
                        setUpClockShow(style, this, play, hud, white, smooth) }
                    play.setOnClickListener { setPlaying(!playing); persist.edit().putBoolean("clockPlaying", playing).apply()
                        setUpClockShow(style, this, play, hud, white, smooth) }
                    hud.setOnClickListener {
                        this@apply.hud = !this@apply.hud; scaleX = if (this@apply.hud) -1f else 1f
                        persist.edit().putBoolean("clockHud", this@apply.hud).apply()
                        setUpClockShow(style, this, play, hud, white, smooth)
                    }
                    setUpClockShow(style, this, play, hud, white, smooth)
                    clockButtonsAt = SystemClock.elapsedRealtime()
                    fadeClockButtons()
                }
            }
        }
        musicBar.visibility = if (showMap && showMusic && !showDash) View.VISIBLE else View.GONE
        // Outside Dash, showing the map moves music into musicBar, so the full music pane is
        // hidden. On Dash it shows whenever music is on.
        musicPane.visibility = if (showMap && !showDash || !showMusic) View.GONE else View.VISIBLE
        // The left transport buttons appear only when the music pane is off.
        val transport = if (showMusic) View.GONE else View.VISIBLE
        leftPlayPause.visibility = transport; leftPrev.visibility = transport; leftNext.visibility = transport
        findViewById<View>(R.id.zoomIn).visibility = if (showMap && !showDash) View.VISIBLE else View.GONE
        findViewById<View>(R.id.zoomOut).visibility = if (showMap && !showDash) View.VISIBLE else View.GONE
        // Size the toolbars once the map has a height
        if (mapPane.height > 0) sizeToolbars(mapPane.height)
        findViewById<View>(R.id.toggleMusic).alpha = if (showMusic) 1f else 0.4f
        for (views in music) views.map.alpha = if (showMap) 1f else 0.4f
    }

    // On the thin bar, lines the top row up over the centre of the status line.
    fun centreTopRow() {
        if (topRow.width > 0) topRow.pivotX = topRow.width / 2f
        if (!thinBar) { topRow.translationX = 0f; return }
        val status = findViewById<View>(R.id.statusLine)
        if (status.visibility != View.VISIBLE) { topRow.translationX = 0f; return }
        // Widths are zero before the first layout, so it tries again on the next frame until both
        // views are measured.
        if (topRow.width == 0 || status.width == 0) {
            topRow.post { centreTopRow() }; return
        }
        val statusCenter = status.left + status.width / 2f
        val ideal = statusCenter - topRow.width / 2f
        // E.g. a status centre at 500 and a row 400 wide give ideal 300; at scale 0.62
        // translationX is -186.
        topRow.translationX = topRow.scaleX * -ideal
    }

}
