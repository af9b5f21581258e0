package com.obtevan.kalaamscar.screen

import android.view.View

/** Click listener that runs [action]. */
internal class ClickAction(private val action: () -> Unit) : View.OnClickListener {
    /**
     * The clicked view is ignored; action takes no arguments.
     */
    override fun onClick(v: View) = action()
}
