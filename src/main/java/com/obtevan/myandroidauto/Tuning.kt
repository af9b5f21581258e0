package com.obtevan.myandroidauto

import android.graphics.Bitmap

object Tuning {
    /** Map tiles are opaque, so RGB_565 halves the 200-tile cache's memory. */
    val bitmapConfig: Bitmap.Config = Bitmap.Config.RGB_565
}
