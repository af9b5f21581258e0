/*
 * Binds each widget once at construction by its position in ids. That position is fixed, so ids
 * needs at least twelve entries, in the order the properties use them.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

/** The music widgets looked up once from [root] by the ids in [ids]. */
internal class MusicViews(val root: View, ids: IntArray) {
    val art: ImageView = root.findViewById(ids[0])
    /**
     * Copied once at construction, so later changes to art.scaleType do not alter this value.
     */
    val artScale: ImageView.ScaleType = art.scaleType
    val title: TextView = root.findViewById(ids[1])
    val artist: TextView = root.findViewById(ids[2])
    val progress: SeekBar = root.findViewById(ids[3])
    val position: TextView = root.findViewById(ids[4])
    val duration: TextView = root.findViewById(ids[5])
    val prev: ImageButton = root.findViewById(ids[6])
    val playPause: ImageButton = root.findViewById(ids[7])
    val next: ImageButton = root.findViewById(ids[8])
    val mute: ImageButton = root.findViewById(ids[9])
    val volume: ImageButton = root.findViewById(ids[10])
    val map: ImageButton = root.findViewById(ids[11])
}
