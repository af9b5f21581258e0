package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.LinearLayout

/**
 * When the row's width changes, works out a scale factor (at most 1) from the nominal sizes
 * and posts it to be applied to the row.
 */
internal class LayoutRowScaler(
    private val nominal: ArrayList<IntArray>, private val layout: LinearLayout
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        ol: Int,
        ot: Int,
        or: Int,
        ob: Int
    ) {
        val w = right - left
        // Only a width change matters; moves or height-only changes return early without
        // rescaling.
        if (w == or - ol) return
        var need = 0
        for (a in nominal) need += a[0] + a[2] + a[3]
        // Example: 540 wide against 720 needed gives 0.75; the factor is capped at 1.
        var f = w.toFloat() / need
        if (f > 1f) f = 1f
        v.post(ChildSizer(layout, nominal, f))
    }
}
