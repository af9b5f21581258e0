package com.obtevan.kalaamscar.screen

import kotlin.jvm.internal.Ref

/** Runs [action] the first time it is called while [done] is unset, then sets [done]. */
class RunOnce(private val done: Ref.BooleanRef, private val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        if (!done.element) {
            // The flag is set before the action runs, so a reentrant call does nothing.
            done.element = true
            action()
        }
    }
}
