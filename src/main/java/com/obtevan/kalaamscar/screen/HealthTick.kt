/*
 * Runnable that reschedules itself on service.main: kind 0 logs memory use every 60 s, and any
 * other kind reports playback state every 2 s. Each run posts itself again, so one first post
 * starts a loop and each further post adds another loop.
 */
package com.obtevan.kalaamscar.screen

import android.os.Debug

import androidx.media3.common.Player

class HealthTick(private val service: ScreenService, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val runtime = Runtime.getRuntime()
                // Integer division, so 1.9 MB of used heap logs as 1.
                val heap = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
                val native = Debug.getNativeHeapAllocatedSize() / (1024 * 1024)
                val problem = service.lastProblem.let { if (it == null) "" else ", problem: $it" }
                service.log("info", "alive, heap $heap MB, native $native MB, playing " +
                    "${service.player.isPlaying}$problem")
                service.main.postDelayed(this, 60_000)
            }
            else -> {
                // While a stream plays through the car, the state is reported periodically.
                if (service.connected && !service.outputPhone) {
                    val p = service.player
                    // A missing stream, an idle or ended player, or an odd commandGen skips the
                    // report, but the repost below still runs.
                    if (service.currentStream != null && p.playbackState != Player.STATE_ENDED
                        && p.playbackState != Player.STATE_IDLE && service.commandGen.get() % 2 == 0) service.report(false)
                }
                service.main.postDelayed(this, 2_000)
            }
        }
    }
}
