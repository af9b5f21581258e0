package com.obtevan.kalaamscar.screen

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipFile

/** The crash guard and the app's update, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class CrashUpdateTest {
    /**
     * Stays null in the test that builds CarActivity on its own, so stop() then does nothing.
     */
    private var car: Car? = null
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() { car?.stop() }

    @Test fun anUncaughtExceptionIsRecordedAndSentWithTheNextLog() {
        // The exception escapes run() on another thread, so it goes to the uncaught-exception
        // handler instead of failing the test; join waits until the handler has written its
        // record.
        Thread { throw IllegalStateException("boom in a test") }.apply { start(); join() }
        assertTrue(File(app.filesDir, "crash.txt").readText().contains("boom in a test"))
        val prefs = app.getSharedPreferences("link", 0)
        assertTrue(prefs.getString("crash", "")!!.contains("boom in a test"))
        val c = Car().also { car = it }
        waitFor("linked") { c.svc.connected }
        c.svc.log("info", "after the crash")
        waitFor("the crash, then the log, at the phone") {
            val l = Phone.seen().getJSONArray("logs").let { l -> (0 until l.length()).map { l.getJSONObject(it) } }
            val crash = l.indexOfFirst { it.getString("level") == "crash" && it.getString("text").contains("boom in a test") }
            crash >= 0 && l.drop(crash).any { it.getString("text") == "after the crash" }
        }
        // Once delivered, the crash preference is expected to be cleared.
        assertNull(prefs.getString("crash", null))
    }

    @Test fun aFailingSetUpShowsTheCrashScreenWithTheReport() {
        // No input of the app makes setUp fail: a test-made "obdHud" of the wrong type does (getBoolean throws).
        app.getSharedPreferences("link", 0).edit().putString("obdHud", "yes").commit()
        // setup() runs create through resume; it must not throw, because the screen that replaced
        // the content is read below.
        val a = Robolectric.buildActivity(CarActivity::class.java).setup()
        try {
            // The crash screen is a ScrollView holding one TextView, whose text must equal the
            // whole report file.
            val content = a.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView
            val report = File(app.filesDir, "crash.txt").readText()
            assertEquals(report, (content.getChildAt(0) as TextView).text.toString())
            // Passing the report as the message prints it if the check fails.
            assertTrue(report, report.contains("0.156") && report.contains("CarActivity.onCreate") && report.contains("ClassCastException"))
        } finally { a.pause().stop().destroy() }
    }

    @Test fun anOfferedUpdateIsDownloadedAndHandedToTheInstaller() {
        // The Car below is built with reset = false, so the update offer set here survives.
        Phone.reset(); Phone.set("""{"ctl":{"updateVersion":157}}""")
        val c = Car(reset = false).also { car = it }
        val button = c.screen.findViewById<View>(R.id.updateButton)
        waitFor("the update button") { button.visibility == View.VISIBLE }
        // Drains any started activities, so the next one taken after the click is the installer's.
        while (shadowOf(c.screen).nextStartedActivity != null) Unit
        button.performClick()
        var intent: Intent? = null
        // nextStartedActivity pops the queue, so the first non-null intent is kept in intent.
        waitFor("the installer's intent") { intent = shadowOf(c.screen).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals("content://com.obtevan.kalaamscar.screen.updates/updates/update.apk", intent!!.data.toString())
        // The downloaded file in the cache's updates folder is read as a zip; its manifest entry
        // must carry the offered version.
        ZipFile(File(c.context.cacheDir, "updates/update.apk")).use { z ->
            assertTrue(z.getInputStream(z.getEntry("AndroidManifest.xml")).reader().readText().contains("version 157"))
        }
    }
}
