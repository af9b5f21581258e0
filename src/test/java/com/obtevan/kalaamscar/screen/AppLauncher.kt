package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioTrack
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File

/**
 * The README's start command: Android's part (start the app, point its manual address at the phone, run the main looper) done
 * by Robolectric, which also draws its frames. Prints what the screen shows as it changes and saves a picture of it as target/screen.png.
 * Kept out of the normal test run (pom.xml); run with -Dtest=AppLauncher -Dlauncher.seconds=N.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = [AppLauncher.RealTimeTrack::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test fun run() {
        val car = Car(reset = false)
        val a = car.screen
        val end = System.currentTimeMillis() + (System.getProperty("launcher.seconds") ?: "20").toLong() * 1000
        var shown = ""
        val view = a.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        while (System.currentTimeMillis() < end) {
            pass(200)
            view.draw(Canvas(bitmap))  // the display's frames: views that animate on drawing need them
            val now = listOf("layout" to a.shownLayout, "status" to a.statusLine.text, "song" to a.findViewById<TextView>(R.id.barTitle).text,
                "notice" to a.noticeBanner.text.takeIf { a.noticeBanner.isShown }, "problem" to car.svc.lastProblem)
                .joinToString("  ") { (k, v) -> "$k: ${v ?: "-"}" }
            if (now != shown) println("[screen] $now").also { shown = now }
        }
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[screen] picture saved: target/screen.png")
        car.stop()
    }

    /** The host's audio device: its playback head moves with real time from play(), stands still while paused, never runs
     *  past the frames written and starts again from 0 after a flush. Robolectric's own counts each frame played once written. */
    @Implements(AudioTrack::class)
    class RealTimeTrack : ShadowAudioTrack() {
        @field:RealObject private lateinit var track: AudioTrack
        private var head = 0.0
        private var at = System.nanoTime()
        private var playing = false

        /** Moves the head by the time since the last look, up to the frames written (which the parent counts as its head). */
        private fun advance(): Int {
            val now = System.nanoTime()
            if (playing) head = minOf(head + (now - at) * track.sampleRate / 1e9, super.getPlaybackHeadPosition().toDouble())
            at = now
            return head.toInt()
        }

        @Implementation override fun getPlaybackHeadPosition(): Int = advance()
        @Implementation override fun play() { super.play(); advance(); playing = true }
        @Implementation protected fun native_pause() { advance(); playing = false }
        @Implementation override fun flush() { super.flush(); advance(); head = 0.0 }
    }
}
