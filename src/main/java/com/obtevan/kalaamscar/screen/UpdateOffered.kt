/*
 * A posted step that stores an offered update version on a ScreenService, then calls its
 * notifyChanged.
 */
package com.obtevan.kalaamscar.screen

/**
 * With classId 0, value becomes the ScreenService's updateVersion.
 */
class UpdateOffered(
    private val value: Int,
    private val classId: Int,
    private val target: Any,
) : Runnable {
    override fun run() {
        // Any other classId does nothing.
        when (classId) {
        0 -> {
            val s = target as ScreenService

            s.updateVersion = value

            s.notifyChanged()
        }
        }
    }
}
