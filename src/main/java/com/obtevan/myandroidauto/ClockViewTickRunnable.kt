/*
 * Redraws the ClockView each second and, while playing, advances design at most once per 4.8
 * seconds, passing go a random value from 0 to 7.
 */
package com.obtevan.myandroidauto

import kotlin.random.Random

internal class ClockViewTickRunnable(
    private val clockView: ClockView,
) : Runnable {
    override fun run() {
        clockView.run {
            if (playing && System.currentTimeMillis() - lastSlideAt >= 4800L) {
                lastSlideAt = System.currentTimeMillis()
                go(design + 1, Random.nextInt(0, 8))
            }
            invalidate()
            // Re-run at the start of the next second
            postDelayed(
                this@ClockViewTickRunnable,
                1000L - System.currentTimeMillis() % 1000L,
            )
        }
    }
}
