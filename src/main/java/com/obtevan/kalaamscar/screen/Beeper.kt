package com.obtevan.kalaamscar.screen

import android.media.AudioManager
import android.media.ToneGenerator
import com.obtevan.myandroidauto.EngineSound

/** The OBD and mileage warning beeps. */
object Beeper {
    const val MILEAGE = 0
    const val SPEED = 1

    fun play(kind: Int) = Thread(SoundRunnable(kind, null), "Beeper").start()

    /** A short beep: two quick pips for speed, one longer tone for mileage. */
    fun beep(kind: Int) {
        val tone = try { ToneGenerator(AudioManager.STREAM_MUSIC, 90) } catch (e: RuntimeException) { return }
        try {
            if (kind == SPEED) tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 300)
            else tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 400)
            Thread.sleep(450)
        } catch (_: InterruptedException) {
        } finally {
            tone.release()
        }
    }
}

/** Kind 10 runs [target]'s engine sound loop; the other kinds are Beeper's beeps. */
class SoundRunnable(private val kind: Int, private val target: Any?) : Runnable {
    override fun run() {
        if (kind == 10) (target as EngineSound).loop() else Beeper.beep(kind)
    }
}
