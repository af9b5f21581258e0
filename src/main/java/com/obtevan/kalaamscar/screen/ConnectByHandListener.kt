package com.obtevan.kalaamscar.screen

import android.view.KeyEvent
import android.widget.TextView

/**
 * Editor action listener that connects by hand and always consumes the action.
 */
internal class ConnectByHandListener(private val activity: CarActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        activity.connectByHand()
        // Returning true consumes every editor action, so the keyboard's default handling never
        // runs.
        return true
    }
}
