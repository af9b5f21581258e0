/*
 * Counts pre-draw passes in a counter shared with the caller. Below two, it invalidates root to
 * force one more frame. At two or more, it unregisters itself and calls done. Every pass lets the
 * draw go ahead.
 */
package com.obtevan.kalaamscar.screen

import android.view.View
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

/** Runs [done] on the second pre-draw of [root], then stops listening. */
internal class AfterLayoutPreDraw(
    private val frames: Ref.IntRef,
    private val root: View,
    private val done: () -> Unit,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        frames.element++
        if (frames.element < 2) {
            root.invalidate()
        } else {
            // Removing a listener from an observer that is no longer alive throws
            // IllegalStateException, so the check comes first.
            if (root.viewTreeObserver.isAlive) root.viewTreeObserver.removeOnPreDrawListener(this)
            done()
        }
        return true
    }
}
