package com.obtevan.kalaamscar.screen

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.core.content.ContextCompat

/**
 * One listener serves several views: classId picks the action, and any id outside 0–6 switches to
 * the "dash" layout.
 */
internal class CarActivityClickListener(val activity: CarActivity, val classId: Int): View.OnClickListener {
    override fun onClick(view: View?) {
        when (classId) {
            0 -> activity.showVolume()
            1 -> activity.showStartClock(false)
            2 -> { activity.obdButtonsAt = SystemClock.elapsedRealtime(); activity.fadeObdButtons() }
            3 -> {
                // A tap while the menu is open only closes it, so two menus never stack.
                activity.layoutMenu?.let { it.dismiss(); return }
                val d = activity.resources.displayMetrics.density
                val pad = (10 * d).toInt()
                // Horizontal pill of round icon buttons.
                val menu = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.TOP
                    background = GradientDrawable().apply {
                        cornerRadius = 24 * d
                        setColor(0xB31A1F26.toInt()); setStroke((1 * d).toInt(), 0x33FFFFFF)
                    }
                    setPadding(pad, 0, 0, pad)
                }
                val teal = ContextCompat.getColor(activity, R.color.accent)
                val play = activity.roundButton(d, R.drawable.ic_play, teal, "Play or pause") { activity.toggleLocalPlayback(it) }
                activity.menuPlay = play
                val buttons = listOf(
                    activity.roundButton(d, R.drawable.ic_prev, 0xFF3A454E.toInt(), "Previous") { activity.sendBtn(27) },
                    play,
                    activity.roundButton(d, R.drawable.ic_next, 0xFF3A454E.toInt(), "Next") { activity.sendBtn(28) }
                )
                activity.showProgress()
                val layouts = listOf(
                    "dash" to (R.drawable.ic_dashboard to "Dashboard"),
                    "cycle" to (R.drawable.ic_cycle to "Layout slideshow"),
                    "both" to (R.drawable.ic_layout_both to "Map + audio"),
                    "map" to (R.drawable.ic_map to "Only map"),
                    "music" to (R.drawable.ic_library to "Only audio"),
                    "obd" to (R.drawable.ic_gauge to "Only OBD"),
                    "clock" to (R.drawable.ic_clock to "Clock"),
                    "photos" to (R.drawable.ic_photo to "Photos"),
                    "mirror" to (R.drawable.ic_mirror to "Mirror Screen"),
                ).map { (layout, spec) ->
                    val (icon, label) = spec
                    val tint = when {
                        layout == activity.shownLayout -> teal
                        // "cycle" is also highlighted when the service reports that layout, even
                        // if shownLayout names the layout currently on screen.
                        layout == "cycle" && (activity.service?.state?.optString("layout") == "cycle") -> teal
                        else -> 0xFF3A454E.toInt()
                    }
                    activity.roundButton(d, icon, tint, label) { activity.pickLayout(layout) }
                }
                // The menu drops down below the switch: buttons, a thin divider and the layout choices
                // in one column; if they don't fit, each group wraps into extra columns.
                val switch = activity.findViewById<View>(R.id.mirrorSwitch)
                val abs = IntArray(2); switch.getLocationOnScreen(abs)
                // Height left below the switch, minus a 16dp margin. Example at density 2: a
                // 1600px screen with the switch at y=150 and 50px tall gives 1600-150-50-32 =
                // 1368px.
                val avail = activity.resources.displayMetrics.heightPixels - abs[1] - switch.height - (16 * d).toInt()
                // One button row is 58dp plus its top margin. At density 2 that is 116+20 = 136px.
                val slot = (58 * d).toInt() + pad
                // This is kept at least 1 because chunked() throws on a size of 0. In the example,
                // (1368-20)/136 = 9 rows.
                val maxRows = ((avail - pad) / slot).coerceAtLeast(1)
                fun addColumn(items: List<View>): LinearLayout =
                    LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }.also { column ->
                        menu.addView(column, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { rightMargin = pad })
                        items.forEach { column.addView(it, LinearLayout.LayoutParams(
                            (58 * d).toInt(), (58 * d).toInt()
                        ).apply { topMargin = pad }) }
                    }
                // One column only when all 12 buttons fit by count and by height, counting about
                // 15dp for the divider. In the example, 12 > 9, so the buttons get a column of 3
                // and the layouts a column of 9.
                if (buttons.size + layouts.size <= maxRows && (buttons.size + layouts.size) * slot + (15 * d).toInt() + pad <= avail) {
                    val column = addColumn(buttons)
                    View(activity).apply { setBackgroundColor(0x66FFFFFF) }.also { divider ->
                        column.addView(divider, LinearLayout.LayoutParams(
                            (40 * d).toInt(), if (d >= 1) d.toInt() else 1
                        ).apply { topMargin = (12 * d).toInt(); bottomMargin = (2 * d).toInt(); gravity = Gravity.CENTER_HORIZONTAL })
                    }
                    layouts.forEach { column.addView(it, LinearLayout.LayoutParams(
                        (58 * d).toInt(), (58 * d).toInt()
                    ).apply { topMargin = pad }) }
                } else {
                    // Fallback for small screens: each group wraps into columns of at most maxRows.
                    for (group in listOf(buttons, layouts)) group.chunked(maxRows).forEach { addColumn(it) }
                }
                // PopupWindow needs an explicit size, so the content is measured without limits
                // first.
                menu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                // The transparent background lets the rounded pill show, and outside touches
                // dismiss the popup.
                val popup = PopupWindow(menu, menu.measuredWidth, menu.measuredHeight, true).apply {
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); isOutsideTouchable = true
                    setOnDismissListener { switch.visibility = View.VISIBLE }
                }
                // Stored so the next tap and closeLayoutMenu can dismiss this popup.
                activity.layoutMenu = popup
                // This x offset lines up the popup's right edge with the switch's right edge.
                popup.showAsDropDown(switch, switch.width - menu.measuredWidth, (4 * d).toInt())
                // The menu closes itself after 6 s if nothing is picked.
                activity.handler.postDelayed(activity.closeLayoutMenu, 6000)
            }
            4 -> { activity.obdButtonsAt = SystemClock.elapsedRealtime(); activity.fadeObdButtons() }
            5 -> activity.nudgeVolume(-10)
            6 -> activity.nudgeVolume(+10)
            else -> activity.pickLayout("dash")
        }
    }
}
