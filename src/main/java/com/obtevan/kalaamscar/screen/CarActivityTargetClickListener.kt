/*
 * Handles a click according to classId. With 0, it toggles the CarActivity's OBD HUD flag, saves
 * it, and refreshes the display. With any other id, target is treated as a function and is called
 * with the stored ImageButton.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

internal class CarActivityTargetClickListener(
    val target: Any,
    val value: View,
    val classId: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        when (classId) {
            0 -> {
                target as CarActivity
                target.obdButtonsAt = SystemClock.elapsedRealtime()
                target.obdHud = !target.obdHud
                // Stores the toggled flag in the "link" preferences file; apply() writes it in the
                // background.
                target.getSharedPreferences("link", Context.MODE_PRIVATE).edit()
                    .putBoolean("obdHud", target.obdHud).apply()
                value as TextView
                target.showHud(value)
                target.obdTilesKey = ""   // clearing the key forces the OBD tiles to re-render
                target.render()
            }
            else -> {
                (target as (ImageButton) -> Unit)
                value as ImageButton
                target(value)
            }
        }
    }
}
