package com.obtevan.kalaamscar.screen

import android.graphics.drawable.BitmapDrawable
import android.media.ToneGenerator
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obtevan.myandroidauto.ClockView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class LayoutTest {
    private var car: Car? = null
    private val a get() = car!!.screen

    @After fun stop() { car?.stop() }

    private fun v(id: Int): View = a.findViewById(id)
    private fun layouts() = Phone.seen().getJSONArray("layouts").let { l -> (0 until l.length()).map { l.getString(it) } }

    /** Starts the car and waits until the link is up, the start screen has closed and the first "cycle" pick is in. */
    private fun linked(): CarActivity {
        car = Car()
        waitFor("the start screen closes after the link", 20000) { v(R.id.startClock).visibility == View.GONE && "cycle" in layouts() }
        return a
    }

    private fun views(g: View?): List<View> =
        if (g is ViewGroup) listOf<View>(g) + (0 until g.childCount).flatMap { views(g.getChildAt(it)) } else listOfNotNull(g)

    private fun bitmapIn(g: View) = views(g).any { it is ImageView && it.isShown && (it.drawable as? BitmapDrawable)?.bitmap != null }

    @Test fun eachLayoutFromThePhoneShowsItsPane() {
        val a = linked()
        val panes = mapOf("map" to a.mapPane, "bar" to a.musicBar, "music" to a.musicPane, "obd" to a.obdPane,
            "clock" to a.clockPane, "photos" to v(R.id.photosPane), "mirror" to a.mirrorPane, "dash" to a.dashGrid)
        val wanted = mapOf("both" to setOf("map", "bar"), "map" to setOf("map"), "music" to setOf("music"),
            "obd" to setOf("obd"), "clock" to setOf("clock"), "photos" to setOf("photos"), "mirror" to setOf("mirror"),
            "dash" to setOf("dash", "map", "music", "obd", "clock", "photos"))
        for ((layout, on) in wanted) {
            Phone.set("""{"layout":"$layout"}""")
            waitFor("$layout shows ${on}") { a.shownLayout == layout && panes.all { (k, p) -> p.isShown == (k in on) } }
        }
    }

    @Test fun cycleTurnsThroughThePanes() {
        val a = linked()
        Phone.set("""{"layout":"cycle","cycleInterval":3}""")
        val shown = ArrayList<String>()
        waitFor("the cycle turns", 25000) {
            a.shownLayout?.let { if (shown.lastOrNull() != it) shown += it }
            shown.joinToString().contains("dash, both, dash, music")
        }
        assertTrue(a.musicPane.isShown)
    }

    @Test fun layoutMenuPicksReachThePhoneAndTheMenuOpensAgain() {
        val a = linked()
        for (layout in listOf("Only OBD" to "obd", "Clock" to "clock")) {
            v(R.id.mirrorSwitch).performClick()
            val menu = a.layoutMenu!!
            assertTrue(menu.isShowing)
            views(menu.contentView).first { it.contentDescription == layout.first }.performClick()
            waitFor("${layout.second} reaches the phone") { layouts().last() == layout.second && a.shownLayout == layout.second }
            assertTrue(!menu.isShowing && a.layoutMenu == null)
        }
        // Left alone, the menu closes itself after 6 s and opens again on the next tap.
        v(R.id.mirrorSwitch).performClick()
        val menu = a.layoutMenu!!
        waitFor("the menu closes itself") { !menu.isShowing }
        v(R.id.mirrorSwitch).performClick()
        assertTrue(a.layoutMenu!!.isShowing)
        a.layoutMenu!!.dismiss()
    }

    @Test fun obdTilesShowThePhonesReadingsAndABreachBeeps() {
        val a = linked()
        ShadowToneGenerator.reset()
        Phone.set("""{"layout":"obd","obd":{"tiles":[{"id":"0D","name":"Speed","unit":"km/h","value":48.4},
            {"id":"05","name":"Coolant","unit":"°C","value":91}]}}""")
        fun texts() = views(a.obdGrid).filterIsInstance<TextView>().map { it.text.toString() }
        waitFor("the tiles show the readings") { texts() == listOf("SPEED", "48", "km/h", "COOLANT", "91", "°C") }
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)
        Phone.set("""{"obd":{"tiles":[{"id":"0D","name":"Speed","unit":"km/h","value":131,"breached":true}]}}""")
        waitFor("a breach beeps") { ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_PROP_BEEP2 } }
        assertTrue(texts().contains("131"))
    }

    @Test fun clockTapShowsItsButtonsAndDesignChangesTheFace() {
        val a = linked()
        Phone.set("""{"layout":"clock"}""")
        waitFor("the clock") { a.clockView?.isShown == true }
        val clock = a.clockView!!
        val design = v(R.id.clockDesign) as TextView
        waitFor("the buttons fade", 15000) { design.alpha == 0.25f }
        val t = SystemClock.uptimeMillis()
        clock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        clock.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, 100f, 0))
        idle()
        assertEquals(1f, design.alpha)
        val before = clock.design
        design.performClick()
        assertEquals((before + 1) % ClockView.NAMES.size, clock.design)
        assertEquals("\u25f7 " + ClockView.NAMES[clock.design], design.text.toString())
    }

    @Test fun photoShowShowsThePhonesPictures() {
        val a = linked()
        Phone.set("""{"layout":"photos","photos":{"interval":2}}""")
        val pane = v(R.id.photosPane)
        waitFor("a picture from the phone") { bitmapIn(pane) && Phone.state().getJSONObject("count").getInt("photos") >= 1 }
        waitFor("the next picture", 20000) { Phone.state().getJSONObject("count").getInt("photos") >= 2 }
        assertTrue(a.photoShow.running)
    }

    @Test fun startScreenShowsItsPicturesAndClosesAfterTheLinkComesUp() {
        Phone.reset()
        Phone.call("POST", "/_down", """{"seconds":6}""")
        car = Car(reset = false)
        val start = v(R.id.startClock)
        waitFor("a start picture") { bitmapIn(start) }
        assertTrue(start.isShown && !car!!.svc.connected)
        waitFor("the start screen closes", 30000) { start.visibility == View.GONE }
        assertTrue(car!!.svc.connected)
    }

    @Test fun statusLineShowsThePhonesTimeBatteryAndSignal() {
        val a = linked()
        Phone.set("""{"phone":{"tz":"Asia/Tokyo","battery":57,"network":"LTE","signal":2}}""")
        val tf = android.text.format.DateFormat.getTimeFormat(a).apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }
        waitFor("the phone's status") {
            val s = a.statusLine.text
            val now = System.currentTimeMillis()
            s.contains("57%") && s.contains("LTE") && (0..1).any { s.contains(tf.format(Date(now - it * 60000))) } &&
                (s as Spanned).getSpans(0, s.length, ImageSpan::class.java).any { s.substring(s.getSpanStart(it), s.getSpanEnd(it)) == "2" }
        }
    }

    @Test fun ringingCallShowsTheBanner() {
        val a = linked()
        Phone.set("""{"notice":{"call":"ringing"}}""")
        waitFor("the banner") { a.noticeBanner.isShown && a.noticeBanner.text.toString() == a.getString(R.string.incoming_call) }
        Phone.set("""{"notice":{"call":"idle"}}""")
        waitFor("the banner goes") { !a.noticeBanner.isShown }
    }
}
