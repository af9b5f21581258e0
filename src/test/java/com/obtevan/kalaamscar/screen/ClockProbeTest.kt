package com.obtevan.kalaamscar.screen

import android.os.SystemClock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class ClockProbeTest {
    @Test fun probe() {
        val car = Car()
        waitFor("route") { car.screen.map.renderer.route != null }
        val main = Thread.currentThread()
        val nl = "\n   "
        val dog = Thread {
            var last = SystemClock.uptimeMillis()
            while (true) {
                try { Thread.sleep(1) } catch (_: InterruptedException) { break }
                val now = SystemClock.uptimeMillis()
                if (now - last > 200) {
                    println("DBG jump $last -> $now main: " + main.stackTrace.take(30).joinToString(nl))
                    for ((t, st) in Thread.getAllStackTraces()) if (t !== main && st.any { it.className.contains("SystemClock") || it.methodName.contains("sleep") }) println("DBG other ${t.name}: " + st.take(20).joinToString(nl))
                }
                last = now
            }
        }
        dog.isDaemon = true; dog.start()
        repeat(60) { val t0 = SystemClock.uptimeMillis(); pass(50); println("DBG pass $t0 -> ${SystemClock.uptimeMillis()}") }
        dog.interrupt()
        car.stop()
    }
}
