package com.obtevan.kalaamscar.screen

import android.media.AudioFormat
import android.media.AudioTrack
import com.obtevan.myandroidauto.pcmTrack
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plays the phone's own sound through the car while wanted: GET /phone/audio streams raw PCM
 * (signed 16-bit little-endian, 44100 Hz, stereo) into an AudioTrack. [onChange] runs when it
 * starts or stops playing.
 */
class PhoneAudioPlayer(
    private val service: ScreenService,
    private val link: PhoneLink,
    private val onChange: () -> Unit,
) {
    @Volatile var volume = 1f
        set(value) { field = value; if (wanted) track?.setVolume(value) }
    @Volatile private var wanted = false
    @Volatile private var track: AudioTrack? = null
    private var thread: Thread? = null

    fun setWanted(want: Boolean) {
        if (want == wanted) return
        wanted = want
        // Silent at once; the thread ends after its next read and releases the track.
        track?.setVolume(if (want) volume else 0f)
        if (want && thread?.isAlive != true) thread = Thread({ loop() }, "PhoneAudio").also { it.start() }
    }

    private fun loop() {
        var said: String? = null
        while (wanted) {
            val base = link.baseUrl
            if (base != null) try {
                play(base)
            } catch (e: Exception) {
                // Each new problem is logged once, not on every retry.
                if (wanted && e.message != said) { said = e.message; service.log("warn", "phone audio: $said") }
            }
            if (wanted) try { Thread.sleep(2000) } catch (_: InterruptedException) {}
        }
    }

    private fun play(base: String) {
        val c = URL("$base/phone/audio").openConnection() as HttpURLConnection
        c.connectTimeout = 3000
        c.readTimeout = 5000
        if (link.pin.isNotEmpty()) c.setRequestProperty("X-Pin", link.pin)
        val size = maxOf(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), 16384)
        val t = pcmTrack(44100, AudioFormat.CHANNEL_OUT_STEREO, size)
        try {
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            t.setVolume(volume)
            t.play()
            track = t
            onChange()
            val buf = ByteArray(size)
            var have = 0
            c.inputStream.use { input ->
                while (wanted) {
                    val n = input.read(buf, have, buf.size - have)
                    if (n < 0) break
                    // Whole frames (4 bytes) only; a split frame waits for its rest.
                    have += n
                    val whole = have - have % 4
                    t.write(buf, 0, whole)
                    System.arraycopy(buf, whole, buf, 0, have - whole)
                    have -= whole
                }
            }
        } finally {
            val played = track != null
            track = null
            t.release()
            c.disconnect()
            if (played) onChange()
        }
    }
}
