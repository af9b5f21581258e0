/*
 * Long-press handler that opens StartActivity with the boolean extra "show" set to true and
 * returns true, so the press is consumed and no click follows it.
 */
package com.obtevan.kalaamscar.screen

import android.content.Intent
import android.view.View

/**
 * Long press opens [StartActivity] with the "show" extra set.
 */
internal class StartScreenLongClickListener(private val activity: CarActivity) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        activity.startActivity(
            Intent(
                activity,
                StartActivity::class.java
            ).putExtra("show", true)
        )
        return true
    }
}
