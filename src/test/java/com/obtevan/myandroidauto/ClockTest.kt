/*
 * Robolectric tests for a clock view and a Hijri date function. The first renders every face, in
 * all eight combinations of three toggles, at two screen sizes, plus the first frame of each face
 * change. The second checks `hijriDate` against ICU's civil Islamic calendar across many dates.
 */
package com.obtevan.myandroidauto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.icu.util.IslamicCalendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class ClockTest {
    @Test fun everyFaceDrawsInEveryModeAndTurn() {
        val v = ClockView(RuntimeEnvironment.getApplication())
        // Sets an alarm one hour ahead, so faces draw with an alarm pending.
        v.alarmAt = System.currentTimeMillis() + 3_600_000
        // Tests one landscape size and one portrait size.
        for ((w, h) in listOf(800 to 480, 300 to 500)) {
            v.layout(0, 0, w, h)
            val c = Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
            for (d in ClockView.NAMES.indices) for (m in 0 until 8) {
                // Bits of m select the toggles; for example, m=5 gives white and 24-hour but not
                // smooth.
                v.design = d; v.white = m and 1 != 0; v.smooth = m and 2 != 0; v.use24h = m and 4 != 0
                v.draw(c)
                v.go(d + 1, m)  // the first frame of each turn to the next face
                v.draw(c)
            }
        }
    }

    @Test fun hijriDateFollowsTheCivilIslamicCalendar() {
        val utc = TimeZone.getTimeZone("UTC")
        // Starts at noon UTC on 1 January 1990.
        val g = Calendar.getInstance(utc).apply { clear(); set(1990, 0, 1, 12, 0) }
        val civil = IslamicCalendar(android.icu.util.TimeZone.getTimeZone("UTC")).apply { calculationType = IslamicCalendar.CalculationType.ISLAMIC_CIVIL }
        repeat(20000) {
            civil.timeInMillis = g.timeInMillis
            // ICU months are zero-based, hence +1; the Gregorian time serves as the failure
            // message.
            assertEquals("${g.time}", Triple(civil.get(IslamicCalendar.YEAR), civil.get(IslamicCalendar.MONTH) + 1,
                civil.get(IslamicCalendar.DAY_OF_MONTH)), hijriDate(g))
            // 20000 steps of 3 days cover 60000 days, roughly 164 years.
            g.add(Calendar.DAY_OF_MONTH, 3)
        }
    }
}
