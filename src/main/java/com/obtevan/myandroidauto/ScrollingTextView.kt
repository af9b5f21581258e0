package com.obtevan.myandroidauto

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

/** A one-line title that glides (marquee) while selected; without glide it ends in an ellipsis. */
class ScrollingTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        marqueeRepeatLimit = -1
        ellipsize = TextUtils.TruncateAt.MARQUEE
    }

    fun setGlide(on: Boolean) {
        val want = if (on) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
        if (ellipsize != want) ellipsize = want
    }
}
