package com.obtevan.myandroidauto.nav

import android.widget.SeekBar
import org.json.JSONObject

/** The `/cmd` body of a music seek (kind 2, the only one): the bar's progress is the position in ms. */
class SeekAction(@Suppress("UNUSED_PARAMETER") kind: Int, private val bar: SeekBar) : (JSONObject) -> Unit {
    override fun invoke(body: JSONObject) {
        body.put("positionMs", bar.progress.toLong())
    }
}
