/*
 * Builds a black full-screen pane that a tap closes, hands the sorted picture names under the
 * startshow assets to a PhotoShow, and stops that show when the activity is destroyed.
 */
package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import org.json.JSONObject

/** The start screen's picture show on its own, opened with the "show" extra; a tap closes it. */
class StartActivity : Activity() {
    private var show: PhotoShow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pane = FrameLayout(this).apply { setBackgroundColor(Color.BLACK); setOnClickListener { finish() } }
        setContentView(pane)
        // Sorting keeps the pictures in name order; a missing folder gives an empty list instead
        // of null.
        val names = assets.list("startshow").orEmpty().sorted()
        show = PhotoShow(pane, { null }, StartShowBitmapLoader(this, names), true).apply {
            // The interval is read from the "link" preferences, 8 when it was never saved.
            follow(JSONObject().put("count", names.size).put("version", 1)
                .put("interval", getSharedPreferences("link", MODE_PRIVATE).getInt("photosInterval", 8)))
            running = true
            // With no pictures no first step is asked for.
            if (count > 0) next()
        }
    }

    override fun onDestroy() {
        show?.stop()
        super.onDestroy()
    }
}
