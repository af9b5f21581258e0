package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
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
import com.obtevan.myandroidauto.SplashView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToneGenerator
import java.util.Date
import java.util.TimeZone

/**
 * Tests below draw into 800 × 480 bitmaps and bound views with Rect(0, 0, 800, 480), which relies
 * on this window size at Robolectric's default density.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class LayoutTest {
    private var car: Car? = null
    /**
     * Throws through !! until a Car is built, so v() and the other helpers work only after
     * linked() or Car().
     */
    private val a get() = car!!.screen

    @After fun stop() { car?.stop() }

    private fun v(id: Int): View = a.findViewById(id)
    private fun layouts() = Phone.seen().getJSONArray("layouts").let { l -> (0 until l.length()).map { l.getString(it) } }

    /** Starts the car and waits until the link is up, the start screen has closed and the first "cycle" pick is in. */
    private fun linked(): CarActivity {
        car = Car()
        // The "cycle" pick must have arrived, so later checks on layouts() start after it.
        waitFor("the start screen closes after the link", 20000) { v(R.id.startClock).visibility == View.GONE && "cycle" in layouts() }
        return a
    }

    /** Resets the stand-in and takes it down for [seconds], once it refuses connections; a first run of the
     *  app beforehand keeps the slow first start in a test process from using up the time. */
    private fun phoneDown(seconds: Int): Boolean {
        Car().stop()
        Phone.reset()
        Phone.call("POST", "/_down", """{"seconds":$seconds}""")
        while (runCatching { Phone.state() }.isSuccess) Thread.sleep(50)
        return false
    }

    /**
     * Lists g and every descendant depth-first, parents before children; a null g gives an empty
     * list.
     */
    private fun views(g: View?): List<View> =
        if (g is ViewGroup) listOf<View>(g) + (0 until g.childCount).flatMap { views(g.getChildAt(it)) } else listOfNotNull(g)

    /** The texts that the status line's icons stand on. */
    private fun spanned(s: CharSequence) = (s as Spanned).getSpans(0, s.length, ImageSpan::class.java).map { s.substring(s.getSpanStart(it), s.getSpanEnd(it)) }

    /**
     * True when a shown ImageView in g holds a BitmapDrawable with a bitmap, meaning a picture has
     * actually been loaded.
     */
    private fun bitmapIn(g: View) = views(g).any { it is ImageView && it.isShown && (it.drawable as? BitmapDrawable)?.bitmap != null }

    @Test fun eachLayoutFromThePhoneShowsItsPane() {
        val a = linked()
        // Maps the names used in wanted to the views whose isShown is checked.
        val panes = mapOf("map" to a.mapPane, "bar" to a.musicBar, "music" to a.musicPane, "obd" to a.obdPane,
            "clock" to a.clockPane, "photos" to v(R.id.photosPane), "mirror" to a.mirrorPane, "dash" to a.dashGrid)
        val wanted = mapOf("both" to setOf("map", "bar"), "map" to setOf("map"), "music" to setOf("music"),
            "obd" to setOf("obd"), "clock" to setOf("clock"), "photos" to setOf("photos"), "mirror" to setOf("mirror"),
            "dash" to setOf("dash", "map", "music", "obd", "clock", "photos"))
        // Every pane is checked for each layout, so an extra pane fails as surely as a missing
        // one. For example, "map" needs mapPane shown and musicBar hidden.
        for ((layout, on) in wanted) {
            Phone.set("""{"layout":"$layout"}""")
            waitFor("$layout shows ${on}") { a.shownLayout == layout && panes.all { (k, p) -> p.isShown == (k in on) } }
        }
    }

    @Test fun cycleTurnsThroughThePanes() {
        val a = linked()
        // A short cycleInterval lets several turns fit in the 25 s wait.
        Phone.set("""{"layout":"cycle","cycleInterval":3}""")
        val shown = ArrayList<String>()
        waitFor("the cycle turns", 25000) {
            // Records a layout only when it differs from the last one, so repeats collapse and the
            // history can be matched as a string.
            a.shownLayout?.let { if (shown.lastOrNull() != it) shown += it }
            // The run dash, both, dash, music must appear unbroken in the joined history.
            shown.joinToString().contains("dash, both, dash, music")
        }
        // Each turn grows out of its card or shrinks back onto it; the pictures it lays over the screen go.
        val root = a.content.parent as View
        // root is content's parent, which the turn scales, slides and fades. Any ImageView added
        // straight to the decor view is an overlay picture, and it must be gone.
        waitFor("the screen settles") { a.musicPane.isShown && root.alpha == 1f && root.scaleX == 1f && root.translationX == 0f &&
            views(a.window.decorView).none { it is ImageView && it.parent === a.window.decorView } }
    }

    @Test fun layoutMenuPicksReachThePhoneAndTheMenuOpensAgain() {
        val a = linked()
        for (layout in listOf("Only OBD" to "obd", "Clock" to "clock")) {
            // mirrorSwitch opens the layout menu, which is held in layoutMenu while it shows.
            v(R.id.mirrorSwitch).performClick()
            val menu = a.layoutMenu!!
            assertTrue(menu.isShowing)
            // Items are found by content description; "Only OBD", for example, picks the obd
            // layout.
            views(menu.contentView).first { it.contentDescription == layout.first }.performClick()
            waitFor("${layout.second} reaches the phone") { layouts().last() == layout.second && a.shownLayout == layout.second }
            // A pick closes the menu and clears layoutMenu, so the next tap builds a new one.
            assertTrue(!menu.isShowing && a.layoutMenu == null)
        }
        // Left alone, the menu closes itself after 6 s and opens again on the next tap.
        v(R.id.mirrorSwitch).performClick()
        val menu = a.layoutMenu!!
        // waitFor's default 15 s covers the menu's 6 s timeout.
        waitFor("the menu closes itself") { !menu.isShowing }
        v(R.id.mirrorSwitch).performClick()
        assertTrue(a.layoutMenu!!.isShowing)
        // Dismissed so the popup does not outlive the test.
        a.layoutMenu!!.dismiss()
    }

    @Test fun obdTilesShowThePhonesReadingsAndABreachBeeps() {
        val a = linked()
        // Clears tones recorded earlier, so only this test's beeps count.
        ShadowToneGenerator.reset()
        Phone.set("""{"layout":"obd","obd":{"tiles":[{"id":"0D","name":"Speed","unit":"km/h","value":48.4},
            {"id":"05","name":"Coolant","unit":"°C","value":91}]}}""")
        fun texts() = views(a.obdGrid).filterIsInstance<TextView>().map { it.text.toString() }
        // Each tile shows its name in capitals, its value without decimals (48.4 shows as 48) and
        // its unit, in tile order.
        waitFor("the tiles show the readings") { texts() == listOf("SPEED", "48", "km/h", "COOLANT", "91", "°C") }
        // No tile is breached yet, so no tone may have played.
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)
        // Replacing the tiles with one breached tile must play TONE_PROP_BEEP2 and show the new
        // value.
        Phone.set("""{"obd":{"tiles":[{"id":"0D","name":"Speed","unit":"km/h","value":131,"breached":true}]}}""")
        waitFor("a breach beeps") { ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_PROP_BEEP2 } }
        assertTrue(texts().contains("131"))
    }

    @Test fun clockTapShowsItsButtonsAndDesignChangesTheFace() {
        val a = linked()
        Phone.set("""{"layout":"clock"}""")
        waitFor("the clock") { a.shownLayout == "clock" && a.clockView?.isShown == true }
        val clock = a.clockView!!
        val design = v(R.id.clockDesign) as TextView
        // Left untouched, the clock's buttons fade to alpha 0.25.
        waitFor("the buttons fade", 15000) { design.alpha == 0.25f }
        val t = SystemClock.uptimeMillis()
        // The touch goes straight to the clock view rather than through the window; a down and an
        // up at one point make a tap.
        clock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        clock.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, 100f, 0))
        idle()
        assertEquals(1f, design.alpha)
        val before = clock.design
        design.performClick()
        // The design button moves to the next face and wraps: from the last of NAMES it goes back
        // to 0.
        assertEquals((before + 1) % ClockView.NAMES.size, clock.design)
        // The label is a clock symbol, a space and the new design's name.
        assertEquals("\u25f7 " + ClockView.NAMES[clock.design], design.text.toString())
    }

    @Test fun photoShowShowsThePhonesPictures() {
        val a = linked()
        // An interval of 2 keeps the second picture within the 20 s wait.
        Phone.set("""{"layout":"photos","photos":{"interval":2}}""")
        val pane = v(R.id.photosPane)
        waitFor("a picture from the phone") { bitmapIn(pane) && Phone.state().getJSONObject("count").getInt("photos") >= 1 }
        waitFor("the next picture", 20000) { Phone.state().getJSONObject("count").getInt("photos") >= 2 }
        // Leaving the layout stops the show.
        Phone.set("""{"layout":"map"}""")
        waitFor("the show stops") { !a.photoShow.running }
        // The served count taken after the stop must not change during the next 5 s.
        val served = Phone.state().getJSONObject("count").getInt("photos")
        pass(5000)
        assertEquals(served, Phone.state().getJSONObject("count").getInt("photos"))
    }

    /**
     * Native graphics, so drawing the decor view below yields real pixels.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun dashCardAndTheCrossReachThePhone() {
        val a = linked()
        val photos = v(R.id.photosPane)
        val cards = listOf(a.mapPane, a.musicPane, a.obdPane, a.clockPane, photos)
        fun dash() {
            Phone.set("""{"layout":"dash"}""")
            // A card counts as placed once it is a child of dashGrid with a nonzero width; the
            // extra second lets the transition end.
            waitFor("the dash cards") { a.shownLayout == "dash" && cards.all { it.parent === a.dashGrid && it.width > 0 } }
            pass(1000)
        }
        dash()
        // The clock and OBD cards open their layouts.
        for ((card, layout) in listOf(a.clockPane to "clock", a.obdPane to "obd")) {
            // press sends a real touch through the window at the card's centre, unlike
            // performClick.
            press(card)
            waitFor("$layout reaches the phone") { layouts().last() == layout && a.shownLayout == layout }
            dash()
        }
        // Each card's picture shows through the frame (shown once the dash is back), which paints only the corners.
        val shot = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888).also { a.window.decorView.draw(Canvas(it)) }
        // Samples each card on a 10-pixel grid, 20 pixels inside its edges; one pixel unlike the
        // value checked below means the card's picture shows through.
        for (c in cards) {
            val at = IntArray(2).also { c.getLocationInWindow(it) }
            assertTrue("$c painted over", (20 until c.width - 20 step 10).any { x -> (20 until c.height - 20 step 10).any { y ->
                shot.getPixel(at[0] + x, at[1] + y) != -16052462 } })
        }
        // The music card's play button only pauses.
        val n = Phone.seen().getJSONArray("cmds").length()
        // The command count and the layout list are taken before the press, so the new command can
        // be found and any new layout pick noticed.
        val picks = layouts()
        press(a.music[1].playPause)
        waitFor("the pause at the phone") { Phone.seen().getJSONArray("cmds").length() > n }
        // Half a second more, so a late layout pick would still show in the comparison below.
        pass(500)
        assertEquals("pause", Phone.seen().getJSONArray("cmds").getJSONObject(n).getString("action"))
        assertEquals(picks, layouts())
        assertEquals("dash", a.shownLayout)
        Phone.set("""{"nav":{"night":true}}""")
        // At night the clock and photo cards drop to alpha 0.55.
        waitFor("the clock and photo cards dim at night") { photos.alpha == 0.55f && a.clockPane.alpha == 0.55f }
        press(photos)
        waitFor("the card's layout reaches the phone") { layouts().last() == "photos" && a.shownLayout == "photos" && photos.isShown }
        // The cross shows while a card's layout is open; clicking it picks dash, which then hides
        // the cross.
        waitFor("the cross") { a.toDash.isShown }
        a.toDash.performClick()
        waitFor("dash reaches the phone") { layouts().last() == "dash" && a.dashGrid.isShown && !a.toDash.isShown }
    }

    @Test fun dashRingsTheObdCardOnABreach() {
        val a = linked()
        Phone.set("""{"layout":"dash"}""")
        waitFor("the dash") { a.shownLayout == "dash" && a.obdPane.parent === a.dashGrid && a.obdPane.width > 0 }
        // Records the colour and bounds of every rounded rectangle the dash frame draws, by
        // overriding drawRoundRect on a throwaway canvas.
        fun rings() = ArrayList<Pair<Int, RectF>>().also { r ->
            a.dashGrid.frame.draw(object : Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
                override fun drawRoundRect(b: RectF, rx: Float, ry: Float, p: Paint) { r += p.color to RectF(b) }
            })
        }
        assertTrue(rings().isEmpty())
        Phone.set("""{"obd":{"tiles":[{"id":"0D","name":"Speed","unit":"km/h","value":131,"breached":true}]}}""")
        // Exactly one ring in 0xFFFF5252, whose bounds hold the OBD card's corners moved 10 px
        // inward.
        waitFor("a red ring on the OBD card") { rings().singleOrNull()?.let { (c, b) -> c == 0xFFFF5252.toInt() &&
            b.contains(a.obdPane.left + 10f, a.obdPane.top + 10f) && b.contains(a.obdPane.right - 10f, a.obdPane.bottom - 10f) } == true }
    }

    @Test fun obdWithoutAdapterShowsTheMessageAndItsControlsFadeAndMirror() {
        val a = linked()
        Phone.set("""{"layout":"obd","obd":{"adapter":false}}""")
        // With no adapter, the message replaces the grid and the status chip shows obd_chip_none.
        waitFor("the message") { a.obdMessage.isShown && a.obdMessage.text.toString() == a.getString(R.string.obd_no_adapter) && !a.obdGrid.isShown }
        assertEquals(a.getString(R.string.obd_chip_none), (v(R.id.obdStatus) as TextView).text.toString())
        Phone.set("""{"obd":{"adapter":true}}""")
        // With the adapter back, the grid shows with three value views.
        waitFor("the tiles") { a.obdGrid.isShown && a.obdValues.size == 3 }
        // Its controls fade after 6 s; a tap on a tile brings them back.
        val chip = v(R.id.obdStatus)
        waitFor("the controls fade") { chip.alpha == 0.25f }
        // A tile tap brings the controls back at once, with no looper run needed.
        a.obdTiles[1].performClick()
        assertEquals(1f, chip.alpha)
        // The HUD button mirrors the grid (scaleX -1) and stores obdHud in the link preferences; a
        // second tap turns it back.
        v(R.id.obdHud).performClick()
        idle()
        assertEquals(-1f, a.obdGrid.scaleX)
        assertTrue(a.getSharedPreferences("link", 0).getBoolean("obdHud", false))
        v(R.id.obdHud).performClick()
        assertEquals(1f, a.obdGrid.scaleX)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // real text sizes for the digits
    @Test fun mileageDigitsShowAndBeepBelowTheMinimum() {
        val a = linked()
        ShadowToneGenerator.reset()
        // A mileage of 9, below the minimum of 12, shows the digits and plays
        // TONE_CDMA_ALERT_CALL_GUARD.
        Phone.set("""{"layout":"both","mileage":9,"minMileage":12}""")
        waitFor("the digits") { a.mileageView.isShown && a.mileageView.text.toString() == "9" }
        waitFor("the mileage beep") { ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD } }
        // The digits fill the map right of the left toolbar and below the top row, inside the screen, growing with mileageSize.
        pass(1000)  // the layout's transition is over
        // Measures the digits' window bounds at mileageSize 20 and 40, each time waiting until the
        // size is applied and layout has run.
        val digits = listOf(20, 40).map { size ->
            Phone.set("""{"mileageSize":$size}""")
            waitFor("the digits at $size %") { a.mileageSizePercent == size && !a.mileageView.isLayoutRequested }
            IntArray(2).also { a.mileageView.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + a.mileageView.width, it[1] + a.mileageView.height) }
        }
        // Both rectangles must fit the screen, and the 40 % digits must be taller than the 20 %
        // ones.
        assertTrue("$digits", digits.all { Rect(0, 0, 800, 480).contains(it) } && digits[1].height() > digits[0].height() && digits[0].width() > 0)
        Phone.set("""{"layout":"clock"}""")
        waitFor("no digits on the clock") { a.shownLayout == "clock" && !a.mileageView.isShown }
    }

    @Test fun clockPlayTurnsTheFacesAndTakesThePhonesZone() {
        val a = linked()
        // The phone's zone must reach ClockView.zone, which is read on the class rather than on
        // the view.
        Phone.set("""{"layout":"clock","phone":{"tz":"America/Chicago"}}""")
        waitFor("the clock") { a.shownLayout == "clock" && a.clockView?.isShown == true && ClockView.zone?.id == "America/Chicago" }
        val clock = a.clockView!!
        // The alarm arrives as epoch milliseconds and must reach clock.alarmAt unchanged.
        Phone.set("""{"alarm":1767250800000}""")
        waitFor("the alarm") { clock.alarmAt == 1767250800000L }
        val before = clock.design
        // Play turns the faces by itself, and each new face is saved as clockDesign.
        v(R.id.clockPlay).performClick()
        assertTrue(clock.playing)
        waitFor("the next face", 10000) { clock.design != before }
        assertEquals(clock.design, a.getSharedPreferences("link", 0).getInt("clockDesign", -1))
    }

    @Test fun clockSwipeTurnsTheFaceTheSameWayUnderTheHud() {
        val a = linked()
        Phone.set("""{"layout":"clock"}""")
        waitFor("the clock") { a.shownLayout == "clock" && a.clockView?.isShown == true && a.clockView!!.width > 0 }
        val clock = a.clockView!!
        fun swipeLeft() {
            val t = SystemClock.uptimeMillis()
            // Four points from 80 % to 20 % of the width, 20 ms apart (down, two moves, up), make
            // a leftward swipe on clockPane.
            for ((i, x) in listOf(0.8f, 0.6f, 0.4f, 0.2f).map { it * clock.width }.withIndex())
                a.clockPane.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L,
                    if (i == 0) MotionEvent.ACTION_DOWN else if (i == 3) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, x, clock.height / 2f, 0))
            idle()
        }
        // Under the HUD the clock is mirrored (scaleX -1), yet a left swipe must still move to the
        // next design, not the previous one.
        for (hud in listOf(false, true)) {
            if (hud) v(R.id.clockHud).performClick()
            assertEquals(if (hud) -1f else 1f, clock.scaleX)
            val before = clock.design
            swipeLeft()
            assertEquals("hud $hud", (before + 1) % ClockView.NAMES.size, clock.design)
        }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the paint's real alpha
    @Test fun splashShowsOnceAndLeavesByItself() {
        // The flag is static and may have been set by earlier tests, so it is cleared before the
        // splash is asked for.
        SplashView.shown = false
        car = Car(splash = true)
        fun splash() = views(a.window.decorView).any { it is SplashView }
        assertTrue(splash())
        // The progress bar's fill, its one round rect with a gradient, is drawn opaque.
        val fills = ArrayList<Int>()
        // Only round rects drawn with a shader count as the gradient fill, and their paint alpha
        // must be 255.
        views(a.window.decorView).single { it is SplashView }.draw(object : Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
            override fun drawRoundRect(b: RectF, rx: Float, ry: Float, p: Paint) { if (p.shader != null) fills += p.alpha }
        })
        assertEquals(listOf(255), fills)
        // Robolectric draws no frames by itself: draw the screen as the display would.
        val frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
        // Each poll draws one frame, because the splash leaves only after its frames are drawn.
        waitFor("the splash leaves") { a.window.decorView.draw(Canvas(frame)); !splash() }
        car!!.stop()
        // In the same process shown stays set, so a second start skips the splash.
        car = Car(reset = false, splash = true)
        assertTrue(!splash())
    }

    @Test fun startScreenShowsItsPicturesAndClosesAfterTheLinkComesUp() {
        car = Car(reset = phoneDown(15))
        val start = v(R.id.startClock)
        val dot = v(R.id.startDot)
        // The dot's solid colour, or null when its background is not a GradientDrawable.
        fun dot() = (dot.background as? GradientDrawable)?.color?.defaultColor
        // While waiting: the pictures, a yellow blinking dot and the date and time with a car.
        waitFor("a start picture and a yellow blinking dot") { bitmapIn(start) && dot() == 0xFFFFD600.toInt() && dot.alpha < 0.5f }
        // One of the status line's icons stands on "c", the car shown beside the date and time.
        assertTrue(start.isShown && !car!!.svc.connected && spanned(a.statusLine.text).contains("c"))
        waitFor("a green dot once linked", 30000) { start.isShown && dot() == 0xFF00E676.toInt() && dot.alpha == 1f }
        waitFor("the start screen closes") { start.visibility == View.GONE }
        assertTrue(car!!.svc.connected)
        // A bye from the phone brings it back with its pictures, and the link coming back closes it again.
        Phone.set("""{"bye":true}""")
        waitFor("the start screen after a bye") { start.isShown && bitmapIn(start) }
        waitFor("the start screen closes again", 20000) { start.visibility == View.GONE }
    }

    @Test fun closeTapEndsTheStartScreenAndLongPressShowsItsPicturesAlone() {
        car = Car(reset = phoneDown(15))
        val start = v(R.id.startClock)
        // A long press asks for StartActivity. Robolectric only records the intent, so the
        // activity is built here from that intent.
        start.performLongClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(StartActivity::class.java.name, intent.component!!.className)
        val show = Robolectric.buildActivity(StartActivity::class.java, intent).setup()
        val pane = show.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        waitFor("the pictures alone") { bitmapIn(pane) }
        // A tap on the pictures finishes StartActivity.
        pane.performClick()
        assertTrue(show.get().isFinishing)
        show.pause().stop().destroy()
        // A width not known yet (0) decodes the picture whole.
        assertTrue(StartShowBitmapLoader(a, a.assets.list("startshow")!!.toList())(0, 0) != null)
        v(R.id.startClose).performClick()
        waitFor("the start screen goes and the connect panel shows") { start.visibility == View.GONE && a.connectPanel.isShown }
        waitFor("the link hides the panel", 30000) { car!!.svc.connected && !a.connectPanel.isShown }
    }

    @Test fun statusLineShowsThePhonesTimeBatteryAndSignal() {
        val a = linked()
        Phone.set("""{"phone":{"tz":"Asia/Tokyo","battery":57,"network":"LTE","signal":2}}""")
        val tf = android.text.format.DateFormat.getTimeFormat(a).apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }
        waitFor("the phone's status") {
            val s = a.statusLine.text
            val now = System.currentTimeMillis()
            // Accepts the time formatted in the phone's zone for now or one minute earlier, in
            // case the minute turns during the wait. The signal level shows as an icon span over
            // "2".
            s.contains("57%") && s.contains("LTE") && (0..1).any { s.contains(tf.format(Date(now - it * 60000))) } &&
                spanned(s).contains("2")
        }
    }

    @Test fun ringingCallShowsTheBanner() {
        val a = linked()
        Phone.set("""{"notice":{"call":"ringing"}}""")
        // A ringing call shows incoming_call. An idle call with a message shows the app, a colon,
        // the title, two spaces and the text. A null message clears the banner.
        waitFor("the banner") { a.noticeBanner.isShown && a.noticeBanner.text.toString() == a.getString(R.string.incoming_call) }
        Phone.set("""{"notice":{"call":"idle","message":{"app":"Chat","title":"Ann","text":"On my way"}}}""")
        waitFor("the message") { a.noticeBanner.isShown && a.noticeBanner.text.toString() == "Chat: Ann  On my way" }
        Phone.set("""{"notice":{"message":null}}""")
        waitFor("the banner goes") { !a.noticeBanner.isShown }
    }
}
