package com.obtevan.myandroidauto

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/** A synthesised engine sound that follows the phone's rpm ([rpm] gives a Number or null). */
class EngineSound(private val rpm: () -> Any?) {
    /** One car's engine: cylinders, idle rpm, roughness (noise) and loudness. */
    class Profile(val cylinders: Int, val idle: Double, val rough: Double, val gain: Double)

    companion object {
        /** One profile per car; the phone picks one by index. */
        val ENGINES = listOf(
            Profile(4, 850.0, 0.12, 0.45),
            Profile(6, 700.0, 0.06, 0.4),
            Profile(8, 650.0, 0.2, 0.55),
        )
        private const val RATE = 22050
    }

    @Volatile var engine = ENGINES[0]
    @Volatile var running = false
    var thread: Thread? = null

    /** Plays until [running] is cleared: a firing pulse per cylinder stroke plus the crank's rumble. */
    fun loop() {
        val size = maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE / 5)
        val track = pcmTrack(RATE, AudioFormat.CHANNEL_OUT_MONO, size)
        val buf = ShortArray(RATE / 50)
        var currentRpm = engine.idle
        var fire = 0.0
        var crank = 0.0
        try {
            track.play()
            while (running) {
                val e = engine
                val targetRpm = ((rpm() as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: e.idle).coerceIn(e.idle * 0.8, 8000.0)
                for (i in buf.indices) {
                    // The rpm glides to the wanted value (about 0.1 s).
                    currentRpm += (targetRpm - currentRpm) * 0.0005
                    // A four-stroke engine fires each cylinder once every two turns.
                    fire = (fire + currentRpm / 60.0 * e.cylinders / 2 / RATE) % 1.0
                    crank = (crank + currentRpm / 60.0 / RATE) % 1.0
                    val v = 0.7 * (exp(-5.0 * fire) - 0.2) + 0.3 * sin(2 * PI * crank) + e.rough * (Random.nextDouble() - 0.5)
                    val loud = e.gain * (0.6 + 0.4 * minOf(currentRpm / 6000.0, 1.0))
                    buf[i] = (v * loud * 32767).coerceIn(-32767.0, 32767.0).toInt().toShort()
                }
                track.write(buf, 0, buf.size)
            }
        } finally {
            track.release()
        }
    }
}

/** A streaming music AudioTrack for 16-bit PCM at [rate] with [channels] (a CHANNEL_OUT mask). */
fun pcmTrack(rate: Int, channels: Int, bytes: Int): AudioTrack = AudioTrack.Builder()
    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
    .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(channels)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
    .setBufferSizeInBytes(bytes)
    .setTransferMode(AudioTrack.MODE_STREAM)
    .build()
