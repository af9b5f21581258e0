package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

// This file holds one section of the CarActivity class: the banner, mirror bar,
// OBD indicator, playback progress, start screen, and voice and volume controls.
// Members declared in other sections and used here:
//   fun clock(l: Long): String
//   fun setTextIfChanged(view: TextView, sequence: CharSequence)
//   val obdDot: ImageView
//   fun keepVolumeShown()
//   fun startBar(z: Boolean)
class CarActivity : Activity(), ScreenService.Listener {
    val handler = Handler(Looper.getMainLooper())
    var service: ScreenService? = null

    lateinit var turnBanner: LinearLayout
    lateinit var turnIcon: ImageView
    lateinit var turnDistance: TextView
    lateinit var turnCue: TextView
    val foldMirrorBar = Runnable { showMirrorBar(false) }
    lateinit var volumePanel: View
    val hideVolume = Runnable { volumePanel.visibility = View.GONE }
    lateinit var navVoice: ImageButton
    lateinit var mirrorPane: FrameLayout
    lateinit var mirrorFab: ImageButton
    lateinit var mirrorScroll: LinearLayout
    var mirrorItemSize = 0
    var mirrorItemGap = 0
    val mirrorItems = ArrayList<View>()
    lateinit var leftPlayPause: ImageButton
    var mirrorPlay: ImageButton? = null
    var menuPlay: ImageButton? = null
    lateinit var music: List<MusicViews>
    var phoneShown = false
    var seeking = false
    val startDot by lazy { LinkDot(findViewById(R.id.startClock)) }
    val closeStartClock = Runnable { findViewById<View>(R.id.startClose).performClick() }

    var voiceOn = true

    fun showVolume() {
        if (volumePanel.visibility == View.VISIBLE) {
            handler.removeCallbacks(hideVolume)
            volumePanel.visibility = View.GONE
        } else {
            volumePanel.visibility = View.VISIBLE
            keepVolumeShown()
        }
    }

    fun showVoice() {
        navVoice.setImageResource(if (voiceOn) R.drawable.ic_voice else R.drawable.ic_voice_off)
        navVoice.setBackgroundResource(if (voiceOn) R.drawable.round_button else R.drawable.round_danger)
    }

    fun showMirrorBar(open: Boolean) {
        // Cancelling first means reopening restarts the fold timer and closing drops a pending
        // fold.
        handler.removeCallbacks(foldMirrorBar)
        if (open) {
            val density = resources.displayMetrics.density
            val itemSize = mirrorItemSize
            val gap = mirrorItemGap
            val lineThickness = (2 * density).toInt()
            val fabLp = mirrorFab.layoutParams as FrameLayout.LayoutParams
            val centerX = fabLp.leftMargin + itemSize / 2
            val centerY = fabLp.topMargin + itemSize / 2
            // The bar opens to the right when the button is in the left half of the pane.
            val expandRight = centerX < mirrorPane.width / 2
            // It grows upward in the lower half, downward in the upper half.
            val expandUp = centerY > mirrorPane.height / 2
            val items = mirrorItems
            // A view that already has a parent makes addView throw, so every item is detached from
            // its last column before the columns are rebuilt.
            items.forEach { (it.parent as? ViewGroup)?.removeView(it) }
            mirrorScroll.removeAllViews()
            // Items wrap into a further column once a column would run past the room
            // between the button and the pane edge. A divider never starts a column.
            val maxLen = (if (expandUp) fabLp.topMargin else mirrorPane.height - fabLp.topMargin - itemSize) - gap - (16 * density).toInt() - (12 * density).toInt()
            val lines = mutableListOf<LinearLayout>()
            var len = 0
            fun slot(view: View): Int {
                val isLine = view.tag == "line"
                return (if (isLine) lineThickness else itemSize) + gap
            }
            for (view in items) {
                val s = slot(view)
                // A new column starts only for the first view or for a non-divider that would
                // overflow a non-empty column. An item bigger than the room still gets a column to
                // itself rather than looping.
                if (lines.isEmpty() || (len + s > maxLen && view.tag != "line" && len > 0)) {
                    lines.add(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.BOTTOM })
                    len = 0
                }
                // A divider never wraps, so one that overflows stays at the end of the current
                // column. One that would open a column, including a leading divider, is dropped.
                if (view.tag == "line" && len == 0) continue
                val isLine = view.tag == "line"
                val lp = if (isLine) LinearLayout.LayoutParams((40 * density).toInt(), lineThickness).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = gap
                } else LinearLayout.LayoutParams(itemSize, itemSize).apply { bottomMargin = gap }
                lines.last().addView(view, lp)
                len += slot(view)
            }
            // When the bar opens to the left, the first column sits nearest the button.
            val ordered = if (expandRight) lines else lines.reversed()
            ordered.forEachIndexed { i, line ->
                line.gravity = if (expandUp) Gravity.BOTTOM else Gravity.TOP
                mirrorScroll.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    if (i > 0) leftMargin = gap
                })
            }
            mirrorScroll.gravity = if (expandUp) Gravity.BOTTOM else Gravity.TOP
            // Unspecified specs give the bar's natural size, which the placement below needs
            // before any layout pass.
            mirrorScroll.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val barW = mirrorScroll.measuredWidth
            val barH = mirrorScroll.measuredHeight
            val barLp = mirrorScroll.layoutParams as FrameLayout.LayoutParams
            // Align the bar with the button's near edge, kept inside the pane.
            val left = if (expandRight) fabLp.leftMargin else fabLp.leftMargin + itemSize - barW
            // coerceIn throws when its maximum is below its minimum, so the limit is held at zero
            // when the bar is wider than the pane.
            barLp.leftMargin = left.coerceIn(0, (mirrorPane.width - barW).coerceAtLeast(0))
            // Place the bar one gap above or below the button.
            val top = if (expandUp) fabLp.topMargin - gap - barH else fabLp.topMargin + itemSize + gap
            barLp.topMargin = top.coerceIn(0, (mirrorPane.height - barH).coerceAtLeast(0))
            mirrorScroll.layoutParams = barLp
        }
        mirrorScroll.visibility = if (open) View.VISIBLE else View.GONE
        mirrorFab.animate().rotation(if (open) 180f else 0f).alpha(if (open) 1f else 0.45f).setDuration(150).start()
        // An open bar folds itself after six seconds.
        if (open) handler.postDelayed(foldMirrorBar, 6000)
    }

    // Pulses the dot while the adapter is in an intermediate state.
    val obdBlink = object : Runnable {
        override fun run() {
            // Clearing the flag ends the loop on its next tick.
            if (!obdDotBlinks) return
            obdDot.alpha = if (obdDot.alpha > 0.5f) 0.25f else 1f
            handler.postDelayed(this, 500)
        }
    }

    var obdDotBlinks = false

    fun showObdDot(visible: Boolean, link: JSONObject?) {
        if (!visible) {
            obdDot.visibility = View.GONE
            obdDotBlinks = false
            return
        }
        val status = link?.optString("status").orEmpty()
        // Grey when no adapter or status is reported.
        val (color, blink) = when {
            link == null || !link.optBoolean("adapter") || status.isEmpty() ->
                Color.parseColor("#8E8E93") to false
            status == "connected" -> Color.parseColor("#00E676") to false
            status.startsWith("not connected") -> Color.parseColor("#FF5252") to false
            else -> Color.parseColor("#FFD600") to true
        }
        obdDot.visibility = View.VISIBLE
        // Redraw only when the state changed.
        val state = color to blink
        // The tag holds a Pair, which compares by value, so a repeated state is skipped.
        if (obdDot.tag == state) return
        obdDot.tag = state
        obdDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
        // White glyph on grey, black on the other colours.
        obdDot.setColorFilter(if (color == Color.parseColor("#8E8E93")) Color.WHITE else Color.BLACK)
        obdDotBlinks = blink
        // Cancelling before posting keeps a single blink loop. The alpha is reset so a stopped
        // blink never leaves the dot dimmed.
        handler.removeCallbacks(obdBlink)
        obdDot.alpha = 1f
        if (blink) handler.postDelayed(obdBlink, 500)
    }

    fun showBanner(iconRes: Int, distance: String, cue: String) {
        // The turn banner shows only while the situation cards are shown.
        turnBanner.visibility = if (cardsShown) View.VISIBLE else View.GONE
        turnIcon.setImageResource(iconRes)
        setTextIfChanged(turnDistance, distance)
        // An empty distance hides its field, leaving only the cue.
        turnDistance.visibility = if (distance.isNotEmpty()) View.VISIBLE else View.GONE
        setTextIfChanged(turnCue, cue)
    }

    fun showProgress() {
        val svc = service ?: return
        val music = svc.state?.optJSONObject("music") ?: return
        val station = music.optJSONObject("item")
        // With phone output the phone's own flag counts; otherwise the local player's flag does.
        // With no item the play icon is always shown.
        val playing = station != null && (if (svc.outputPhone) music.optBoolean("playing") else svc.player.playWhenReady)
        val icon = if (playing) R.drawable.ic_pause else R.drawable.ic_play
        leftPlayPause.setImageResource(icon)
        mirrorPlay?.setImageResource(icon)
        menuPlay?.setImageResource(icon)
        findViewById<ImageButton>(R.id.obdPlayPause).setImageResource(icon)
        // Every player view shows the same item: the phone label, this player's clock,
        // or the live badge for radio.
        this.music.forEach { view ->
            view.playPause.setImageResource(icon)
            if (svc.outputPhone && station != null && !phoneShown) {
                view.progress.progress = 0
                setTextIfChanged(view.position, "")
                setTextIfChanged(view.duration, getString(R.string.on_phone))
            } else if (phoneShown) {
                // The phone screen is shown, so there is no clock, only the phone label.
                view.progress.progress = 0
                setTextIfChanged(view.position, "")
                setTextIfChanged(view.duration, getString(R.string.phone_label))
            } else if (station == null) {
                view.progress.progress = 0
                setTextIfChanged(view.position, "")
                setTextIfChanged(view.duration, "")
            } else {
                val phoneDurationMs = station.optLong("durationMs")
                // The phone's duration wins when it is positive; a negative player duration is
                // clamped to zero.
                val durationMs = if (phoneDurationMs > 0) phoneDurationMs else svc.player.duration.coerceAtLeast(0L)
                val positionMs = svc.player.currentPosition
                // Never reset the bar while the driver is dragging it.
                if (!seeking) {
                    // The bar's maximum is kept at 1 or more, so a zero duration still gives a
                    // valid range.
                    view.progress.max = durationMs.toInt().coerceAtLeast(1)
                    view.progress.progress = positionMs.toInt()
                    setTextIfChanged(view.position, clock(positionMs))
                }
                setTextIfChanged(
                    view.duration,
                    if (music.optBoolean("radio")) getString(R.string.radio_live) else clock(durationMs)
                )
            }
        }
    }

    var cardsShown = false
    var startClosing = false

    fun showStartClock(minimal: Boolean) {
        val start = findViewById<FrameLayout>(R.id.startClock)
        // The live frame goes in at index 0, under the screen's other children, 44 dp below the
        // top.
        val live = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        start.addView(
            live,
            0,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                topMargin = (44 * resources.displayMetrics.density).toInt()
            },
        )
        start.setBackgroundColor(Color.BLACK)
        startBar(true)

        // The start photos play in name order.
        val names = assets.list("startshow").orEmpty().also { it.sort() }.asList()
        val show = PhotoShow(live, { }, { index: Int -> "startshow/" + names[index] }, minimal)
        show.follow(
            JSONObject()
                .put("count", names.size)
                .put("interval", getSharedPreferences("link", MODE_PRIVATE).getInt("photosInterval", 8))
                .put("version", 1),
        )
        // Playback is started only if follow left the show stopped. An empty asset folder leaves
        // just the black frame.
        if (!show.running) {
            show.running = true
            if (show.count > 0) show.next()
        }
        // Closing removes this call's live frame, so each call adds a fresh one. The listener is
        // replaced on every call.
        findViewById<View>(R.id.startClose).setOnClickListener {
            show.running = false
            start.removeView(live)
            start.visibility = View.GONE
        }
        // Any running fade is cancelled and the closing flag reset before the screen is shown
        // again.
        start.cancelTween()
        startClosing = false
        start.visibility = View.VISIBLE
        if (!minimal) {
            start.alpha = 0f
            val tween = start.tween()
            tween.alpha(1f)
            tween.setDuration(900L)
            tween.end = null
            tween.start()
        } else {
            start.alpha = 1f
        }
        startDot.hide()
        showStartDot(service?.connected == true)
    }

    fun showStartDot(linked: Boolean) {
        // Link updates are ignored while the start screen is hidden.
        if (findViewById<View>(R.id.startClock).visibility != View.VISIBLE) return
        val wasLinked = startDot.linked
        startDot.show(linked)
        // Close the start screen shortly after the link comes up.
        if (linked && wasLinked != true) handler.postDelayed(closeStartClock, 1500)
        // Losing the link cancels a pending close, so the screen stays up.
        if (!linked) handler.removeCallbacks(closeStartClock)
    }

}
