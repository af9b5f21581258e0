/*
 * Robolectric tests of the car screen's phone mirror. They cover asking the phone for its screen
 * at the car's size, fitting and turning the phone's frames into the pane, and sending touches
 * back as points from 0 to 1. They also cover the phone's refusals, the waiting and weak-link
 * notes, and the floating button with its bar of controls. The mirror helper brings each test to a
 * laid-out mirror pane with a surface and a known phone frame size. The checks then read what the
 * phone recorded through Phone.seen and Phone.state, and the pane's views and layout params.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class MirrorTest {
    private var car: Car? = null

    @After fun stop() { car?.stop() }

    /**
     * Phone.seen lists what the phone received, by kind, oldest first.
     */
    private fun seen(key: String): JSONArray = Phone.seen().getJSONArray(key)
    /**
     * The most recent mirror ask; its "on" flag says whether the car still wants frames.
     */
    private fun lastAsk(): JSONObject = seen("mirrorAsks").let { it.getJSONObject(it.length() - 1) }
    private fun frames() = Phone.state().getJSONObject("count").getInt("frames")

    /** Connects, lets the phone show the mirror layout and gives the TextureView its texture as the host would. */
    private fun mirror(): CarActivity {
        val a = Car().also { car = it }.screen
        // Once connected the car picks "cycle" itself; the phone's layout comes after that.
        waitFor("the car's first pick") { seen("layouts").toString().contains("cycle") }
        Phone.set("""{"layout":"mirror"}""")
        waitFor("the mirror pane laid out") { a.mirrorPane.isShown && a.mirrorView.width > 0 }
        // The listener is called by hand with a texture of the view's size, unless the app already
        // holds a surface, so frames have somewhere to go.
        if (a.mirrorSurface == null) a.mirrorView.surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), a.mirrorView.width, a.mirrorView.height)
        waitFor("the phone's frame size") { a.mirrorPhoneW > 0 }
        return a
    }

    private fun touch(v: View, vararg p: Triple<Int, Float, Float>) {
        // Each event is 30 ms after the one before, from one start time; the phone sees these
        // times as each point's third value.
        val t0 = SystemClock.uptimeMillis()
        p.forEachIndexed { i, (action, x, y) ->
            val e = MotionEvent.obtain(t0, t0 + 30L * i, action, x, y, 0)
            v.dispatchTouchEvent(e); e.recycle()
        }
        idle()
    }

    /**
     * A tap at (5,5) in the view's own coordinates.
     */
    private fun tap(v: View) = touch(v, Triple(MotionEvent.ACTION_DOWN, 5f, 5f), Triple(MotionEvent.ACTION_UP, 5f, 5f))

    @Test fun asksForTheScreenAtItsSizeAndFitsTheUprightPhoneTurned() {
        val a = mirror()
        // The ask must carry the size of the content's parent, the whole screen area.
        val root = a.content.parent as View
        val ask = lastAsk()
        assertTrue(ask.getBoolean("on"))
        assertEquals(root.width to root.height, ask.getInt("w") to ask.getInt("h"))
        // More than two new frames must arrive before the phone's frame size is compared.
        val before = frames()
        waitFor("more frames") { frames() > before + 2 }
        val ctl = Phone.state().getJSONObject("ctl")
        assertEquals(ctl.getInt("screenW") to ctl.getInt("screenH"), a.mirrorPhoneW to a.mirrorPhoneH)
        assertFalse(a.mirrorStatus.isShown)
        // 360x640 upright: its long side runs across the pane, a quarter turn.
        val lp = a.mirrorView.layoutParams as FrameLayout.LayoutParams
        assertTrue(a.mirrorTurned)
        // Turned, the 640 side spans the pane's width and the 360 side sets the height: an 800 px
        // pane gives 450 px.
        assertEquals(a.mirrorPane.width, lp.width); assertEquals(a.mirrorPane.width * 360 / 640f, lp.height.toFloat(), 1f)
        // For a quarter turn the matrix's scale entries at 0 and 4 must be zero.
        val m = FloatArray(9).also { a.mirrorView.getTransform(null).getValues(it) }
        assertEquals(0f, m[0], 1e-4f); assertEquals(0f, m[4], 1e-4f)
        // A phone turned on its side is shown as it is, at the new size.
        Phone.set("""{"ctl":{"screenW":640,"screenH":400}}""")
        waitFor("the new frame size") { a.mirrorPhoneW == 640 && a.mirrorPhoneH == 400 }
        assertFalse(a.mirrorTurned)
        assertEquals(a.mirrorPane.width, lp.width); assertEquals(a.mirrorPane.width * 400 / 640f, lp.height.toFloat(), 1f)
        assertTrue(a.mirrorView.getTransform(null).isIdentity)
    }

    @Test fun aTouchReachesThePhoneAsPointsInZeroToOne() {
        val a = mirror()
        val v = a.mirrorView
        // Waits until the view has the fitted size from its layout params, so the fractions below
        // are of that size.
        waitFor("the fitted view laid out") { v.width == v.layoutParams.width && v.height == v.layoutParams.height }
        val w = v.width.toFloat(); val h = v.height.toFloat()
        // Down at (0.2, 0.4) of the view, a move to (0.5, 0.75), and up far outside at (2w, -10).
        touch(v, Triple(MotionEvent.ACTION_DOWN, w * 0.2f, h * 0.4f), Triple(MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.75f),
            Triple(MotionEvent.ACTION_UP, w * 2, -10f))
        waitFor("the touch at the phone") { seen("touches").length() > 0 }
        val pts = seen("touches").getJSONArray(0)
        // Turned: x runs along the view's height (flipped), y along its width; outside points are held at the edge.
        val want = listOf(listOf(0.6, 0.2, 0.0), listOf(0.25, 0.5, 30.0), listOf(1.0, 1.0, 60.0))
        assertEquals(3, pts.length())
        for (i in 0 until 3) for (k in 0 until 3) assertEquals(want[i][k], pts.getJSONArray(i).getDouble(k), 1e-3)
        // After a touch the car still follows the phone's music.
        Phone.set("""{"music":{"index":1}}""")
        // A song change after the touch must still reach the car's player.
        waitFor("the phone's next song in the car's player") { car!!.svc.player.currentMediaItem?.localConfiguration?.uri.toString().endsWith("/music/stream?i=1") }
    }

    @Test fun thePhonesRefusalShowsItsHint() {
        val a = mirror()
        Phone.set("""{"ctl":{"mirrorError":"Screen sharing paused"}}""")
        waitFor("the frame refusal") { a.mirrorStatus.isShown && a.mirrorStatus.text.toString() == a.getString(R.string.mirror_problem, "Screen sharing paused") }
        pass(3100)   // touch hints are spaced 3 s apart from boot on
        tap(a.mirrorView)
        waitFor("the touch refusal's hint") { a.mirrorStatus.isShown && a.mirrorStatus.text.toString() == "Screen sharing paused" }
        // The hint must hide again by itself, 3 s after it shows.
        waitFor("the hint going after 3 s") { !a.mirrorStatus.isShown }
    }

    @Test fun theWaitingAndWeakLinkNotes() {
        val a = mirror()
        // A phone that stops answering its state (8 s poll timeout) marks the link weak.
        Phone.set("""{"ctl":{"stallMs":9000}}""")
        // 20 s leaves room for a poll to run into the 8 s timeout.
        waitFor("the weak-link note", 20000) { a.mirrorWeak.isShown }
        Phone.set("""{"ctl":{"stallMs":0}}""")
        waitFor("the link well again", 20000) { !a.mirrorWeak.isShown }
        // A phone no longer offering its screen: the ask stops and the car waits for it.
        Phone.set("""{"mirror":false}""")
        // With "mirror" false the car must send an ask with on false and show mirror_waiting; with
        // true it must ask again, and the new frames hide the note.
        waitFor("the ask to stop") { !lastAsk().getBoolean("on") }
        waitFor("the waiting note") { a.mirrorStatus.isShown && a.mirrorStatus.text.toString() == a.getString(R.string.mirror_waiting) }
        Phone.set("""{"mirror":true}""")
        waitFor("the ask again") { lastAsk().getBoolean("on") }
        waitFor("frames again") { !a.mirrorStatus.isShown }
    }

    @Test fun theButtonOpensItsBarOfTransportAndLayoutButtonsAndFoldsIt() {
        val a = mirror()
        // A left margin above 0 shows the button has been placed on the pane, so the tap lands on
        // it.
        waitFor("the button placed") { (a.mirrorFab.layoutParams as FrameLayout.LayoutParams).leftMargin > 0 }
        tap(a.mirrorFab)
        assertTrue(a.mirrorScroll.isShown)
        // The open bar must show 11 image buttons.
        assertEquals(11, a.mirrorItems.count { it is ImageButton && it.isShown })
        // 6.5 s passes the bar's fold timer.
        pass(6500)
        assertFalse("folds after its timer", a.mirrorScroll.isShown)
        // A drag moves the button, keeps the bar folded and remembers the spot.
        val lp = a.mirrorFab.layoutParams as FrameLayout.LayoutParams
        val x0 = lp.leftMargin
        // Dragging from (300,300) to (100,200) must move the button 200 px left without opening
        // the bar. fabX saves the left margin as a fraction of the pane width: a 200 px margin on
        // an 800 px pane saves 0.25.
        touch(a.mirrorFab, Triple(MotionEvent.ACTION_DOWN, 300f, 300f), Triple(MotionEvent.ACTION_MOVE, 100f, 200f), Triple(MotionEvent.ACTION_UP, 100f, 200f))
        assertEquals(x0 - 200, lp.leftMargin)
        assertFalse(a.mirrorScroll.isShown)
        assertEquals(lp.leftMargin.toFloat() / a.mirrorPane.width, a.getSharedPreferences("link", 0).getFloat("fabX", -1f), 1e-4f)
        tap(a.mirrorFab)
        a.mirrorPlay.performClick()
        waitFor("the pause at the phone") { seen("cmds").toString().contains("pause") }
        a.mirrorItems[5].performClick()   // the "map" look
        waitFor("the map layout at the phone") { Phone.state().getString("layout") == "map" }
        // Picking a layout must fold the bar. With the mirror no longer shown, the ask must end
        // and the pane must hide.
        assertFalse(a.mirrorScroll.isShown)
        waitFor("the mirror ask ended") { !lastAsk().getBoolean("on") && !a.mirrorPane.isShown }
    }
}
