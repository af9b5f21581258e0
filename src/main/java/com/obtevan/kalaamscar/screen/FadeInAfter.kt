/*
 * Runs a caller's action, then fades the overlay to full opacity over 225 ms.
 */
package com.obtevan.kalaamscar.screen

import android.view.View

/** Runs [action], then fades [overlay] in. */
class FadeInAfter(private val action: () -> Unit, private val overlay: View) : () -> Unit {
    override fun invoke() {
        action()
        val tween = overlay.tween()
        tween.alpha(1f)
        tween.setDuration(225)
        // No end callback is set for this fade.
        tween.end = null
        tween.start()
    }
}
