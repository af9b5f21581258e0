package com.obtevan.kalaamscar.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Decodes one start-show frame, downsampled by powers of two to about the given width. */
class StartShowBitmapLoader(
    private val activity: Context,
    private val frameNames: List<String>,
) : (Int, Int) -> Bitmap? {
    override fun invoke(index: Int, viewWidth: Int): Bitmap? {
        // The index wraps around the frame list, and an empty list throws.
        val name = frameNames[index % frameNames.size]
        // This bounds-only pass reads the width without decoding pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        activity.assets.open("startshow/$name").use { BitmapFactory.decodeStream(it, null, options) }
        var sample = 1
        // Example: outWidth 2000 and viewWidth 400 give sample 4, since 2000/8=250 is below 400.
        // A width not known yet (0) decodes at full size.
        while (viewWidth > 0 && options.outWidth / (sample * 2) >= viewWidth) sample *= 2
        return activity.assets.open("startshow/$name").use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }
}
