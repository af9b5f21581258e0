/*
 * Square image view whose side is the smaller of its measured height and 36% of the parent-given
 * width.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

class SquareImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    override fun onMeasure(w: Int, h: Int) {
        super.onMeasure(w, h)
        val width = View.MeasureSpec.getSize(w)
        // Width 1000 and height 400 give min(400, 360) = 360; a zero width falls back to the
        // height.
        val size = if (width > 0) Math.min(measuredHeight, (width * .36f).toInt()) else measuredHeight
        setMeasuredDimension(size, size)
    }
}
