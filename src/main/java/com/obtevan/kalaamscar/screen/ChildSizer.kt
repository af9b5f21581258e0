package com.obtevan.kalaamscar.screen

import android.widget.LinearLayout

/**
 * Sizes each child of [group] from its entry in [nominal] (width, height, start margin,
 * end margin, padding), multiplied by [scale].
 */
internal class ChildSizer(
    private val group: LinearLayout,
    private val nominal: List<IntArray>,
    private val scale: Float,
) : Runnable {
    override fun run() {
        var childIndex = 0
        while (childIndex < group.childCount) {
            val child = group.getChildAt(childIndex)
            // nominal needs an entry for every child, each with at least five values, or this
            // throws.
            val n = nominal[childIndex]
            val lp = child.layoutParams as LinearLayout.LayoutParams
            // Scaled values are truncated: 15 at scale 1.5 gives 22.
            lp.width = (n[0] * scale).toInt()
            lp.height = (n[1] * scale).toInt()
            lp.marginStart = (n[2] * scale).toInt()
            lp.marginEnd = (n[3] * scale).toInt()
            child.layoutParams = lp
            val pad = (n[4] * scale).toInt()
            // Each child gets equal padding on all four sides, from the fifth value.
            child.setPadding(pad, pad, pad, pad)
            childIndex++
        }
    }
}
