/*
 * Robolectric tests of the car screen's link to the phone. They cover finding the phone by a typed
 * and then a remembered address, the PIN prompt, weak and lost links, the playing position in
 * reports, the notification's stop action, and the once-a-minute alive log. The last test is a
 * pure check of the address and refusal rules. Each test builds a Car and keeps it in car, so the
 * @After hook stops it even when an assertion fails. Tests change the phone side through
 * Phone.set, call and reset, then read it back through state and seen. Most steps wait on a
 * condition rather than a fixed delay, because the link, the screen and the phone change only
 * after later polls.
 */
package com.obtevan.kalaamscar.screen

import android.Manifest
import android.app.AlertDialog
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.time.Duration

/** The phone link, the poll loop and the service's life, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class LinkTest {
    private var car: Car? = null

    @After fun stop() { car?.stop() }

    /**
     * Returns the car only after its service reports connected. manual defaults to Phone.addr, so
     * no address has to be typed. Tests pass reset = false when the phone or the saved preferences
     * were set up just before and must stay as they are.
     */
    private fun linked(manual: String? = Phone.addr, pin: String? = null, reset: Boolean = true) =
        Car(manual, pin, reset).also { c -> car = c; waitFor("linked") { c.svc.connected } }

    private fun CarActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The first car has no manual address, so the connect panel has to be used. Once linked, the
     * address must be saved as "last" in the "link" preferences. With "manual" then removed, a
     * second car with reset = false can only find the phone through "last".
     */
    @Test fun findsThePhoneByTheTypedAddressThenByTheRememberedOne() {
        val first = Car(manual = null).also { car = it }
        val a = first.screen
        a.findViewById<View>(R.id.startClose).performClick()
        waitFor("the connect panel") { a.findViewById<View>(R.id.connectPanel).isShown }
        a.findViewById<EditText>(R.id.address).setText(Phone.addr)
        a.findViewById<View>(R.id.connect).performClick()
        waitFor("linked by the typed address") { first.svc.connected }
        // Stopped here and cleared from car before a second car starts, so the hook does not stop
        // this one again.
        first.stop(); car = null
        val prefs = first.context.getSharedPreferences("link", 0)
        assertEquals(Phone.addr, prefs.getString("last", null))
        // commit() rather than apply(), so the removal is written before the next Car reads the
        // preferences.
        prefs.edit().remove("manual").commit()
        linked(manual = null, reset = false)
    }

    @Test fun aWrongPinAsksForThePinAndTheRightOneConnects() {
        // The phone is reset first so the PIN is its only change; the car then offers 9999, which
        // the phone must refuse.
        Phone.reset(); Phone.set("""{"ctl":{"pin":"1234"}}""")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))  // a unit up for a while: the dialog waits 4 s after boot
        val c = Car(pin = "9999", reset = false).also { car = it }
        var dialog: AlertDialog? = null
        // The latest dialog is read again on each check, because it may not exist yet on the first
        // ones.
        waitFor("the PIN dialog") { dialog = ShadowAlertDialog.getLatestAlertDialog(); dialog?.isShowing == true }
        assertTrue(c.screen.text(R.id.problemText).contains("PIN"))
        (shadowOf(dialog).view as EditText).setText("1234")
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("linked with the right PIN") { c.svc.connected }
        assertEquals("1234", c.svc.link.pin)
    }

    @Test fun aSilentPhoneMakesTheLinkWeakAndARefusingOneEndsTheDrive() {
        val c = linked()
        val a = c.screen
        // Waiting for the start clock to hide makes sure the drive screen is up, so its status
        // line is the one checked.
        waitFor("the start screen closed") { a.findViewById<View>(R.id.startClock).visibility != View.VISIBLE }
        // A 10 s stall on each reply makes polls go unanswered; up to 20 s are allowed for the
        // weak mark.
        Phone.set("""{"ctl":{"stallMs":10000}}""")
        waitFor("the weak-link mark", 20000) { a.text(R.id.statusLine) == a.getString(R.string.weak_link) }
        // The stall is lifted first, so the next polls fail because the phone is down rather than
        // slow. /_down with 14 seconds must then end the drive: not connected, start clock shown
        // again, and the phone_disconnected text.
        Phone.set("""{"ctl":{"stallMs":0}}"""); Phone.call("POST", "/_down", """{"seconds":14}""")
        waitFor("the drive's end", 20000) { !c.svc.connected && a.findViewById<View>(R.id.startClock).visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.phone_disconnected), a.text(R.id.problemText))
        // Phone.reset() fails while the phone is still down, so retrying it until it succeeds
        // waits out the 14 s before the next test.
        waitFor("the stand-in back", 20000) { runCatching { Phone.reset() }.isSuccess }
    }

    @Test fun theReportCarriesThePlayingPosition() {
        linked()
        // An epoch one past the phone's current one tells reports sent after the change apart from
        // older ones.
        val epoch = Phone.state().getJSONObject("music").getInt("epoch") + 1
        Phone.set("""{"music":{"positionMs":12000,"epoch":$epoch}}""")
        // A report passes only with the new epoch and a position from 12000 to 20000 ms; the upper
        // bound leaves room for play to move on before the report.
        waitFor("a report from the new position") {
            val r = Phone.seen().getJSONArray("reports")
            (0 until r.length()).map { r.getJSONObject(it) }.any { it.getInt("epoch") == epoch && it.getLong("positionMs") in 12000..20000 }
        }
    }

    @Test fun theNotificationsStopEndsTheServiceAndSaysBye() {
        // Fine location is granted first so the service registers its GPS listener; the test
        // checks that listener is added here and gone at the end.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val c = linked()
        val lm = shadowOf(c.context.getSystemService(LocationManager::class.java))
        assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(c.svc.carLocationListener))
        val n = shadowOf(c.svc).lastForegroundNotification
        // Fires the notification action titled with R.string.stop, as a tap on it would.
        n.actions.single { it.title == c.context.getString(R.string.stop) }.actionIntent.send()
        waitFor("the screen closing") { c.screen.isFinishing }
        assertTrue(shadowOf(c.svc).isStoppedBySelf)
        // The bye is checked only after the car is stopped, and the phone must have counted
        // exactly one.
        c.stop(); car = null
        waitFor("the car's bye") { Phone.seen().getInt("carByes") == 1 }
        assertTrue("the car's GPS stopped", lm.locationUpdateListeners.isEmpty())
    }

    @Test fun aliveLogEveryMinuteAndALinkFailingForHalfAMinuteIsDropped() {
        val c = linked()
        // 61 s on the main looper's clock passes the one-minute mark, after which the phone must
        // receive an alive log mentioning the heap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor("the minute's alive log") { Phone.seen().getJSONArray("logs").toString().contains("alive, heap") }
        // The clock jumped, so only a poll that succeeded after the jump shows polling goes on
        // before the failures start.
        val jumped = android.os.SystemClock.elapsedRealtime()
        waitFor("a good poll after the clock's jump") { c.svc.lastPollOkAt >= jumped }
        Phone.set("""{"ctl":{"pin":"1234"}}""")  // the phone now refuses every poll (401), though it answers
        waitFor("the weak link") { c.svc.weakLink }
        pass(3000)  // three more failed polls: weak, still linked
        assertTrue(c.svc.connected)
        // 31 more seconds of refused polls pass the half-minute limit, after which the link must
        // be dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor("the stale link dropped") { !c.svc.connected }
    }

    @Test fun linkRules() {
        assertEquals("http://10.0.0.2:8765", PhoneLink.baseFor("http://10.0.0.2/"))
        assertEquals("http://phone:9000", PhoneLink.baseFor("phone:9000"))
        assertTrue(PhoneLink.isThisDevice("127.0.0.1") && PhoneLink.isThisDevice("localhost:8765"))
        assertFalse(PhoneLink.isThisDevice(Phone.addr))
        assertTrue(ScreenService.refused(ConnectException("Connection refused")))
        assertTrue(ScreenService.refused(IOException("failed", Exception("connect failed: ECONNREFUSED"))))
        assertFalse(ScreenService.refused(SocketTimeoutException("Read timed out")))
        assertFalse(ScreenService.refused(ConnectException("Connection timed out")))
    }
}
