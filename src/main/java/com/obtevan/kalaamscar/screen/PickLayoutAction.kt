/*
 * Applies one layout value from two entry points: the plain call first hides the mirror bar, and
 * the button call first dismisses the layout menu.
 */
package com.obtevan.kalaamscar.screen

import android.widget.ImageButton

class PickLayoutAction(
    private val activity: CarActivity,
    private val value: String,
) : () -> Unit, (ImageButton) -> Unit {
    override fun invoke() {
        activity.showMirrorBar(false)
        activity.pickLayout(value)
    }

    override fun invoke(view: ImageButton) {
        activity.layoutMenu?.dismiss()
        activity.pickLayout(value)
    }
}
