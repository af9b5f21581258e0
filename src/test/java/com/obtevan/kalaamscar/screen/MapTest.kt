/*
 * Robolectric tests of the car screen's map. They cover tiles fetched from the phone for day and
 * night, the shown place gliding to new fixes, pans and two-finger turns that stop following, and
 * fitting a route preview into the visible area. They also cover snapping a fix to the route while
 * navigating, the zoom bounds, the turn banner and ETA chip, the nav buttons, and announcements
 * spoken once per id. Each test starts a Car kept in car for the @After hook, changes the phone
 * with Phone.set, and checks the renderer, the activity's motion and following state, and what the
 * phone counted or saw. Touches are built by hand as MotionEvents sharing one timestamp and are
 * sent straight to the map view.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.RouteFollower
import com.obtevan.myandroidauto.nav.worldX
import com.obtevan.myandroidauto.nav.worldY
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class MapTest {
    private var car: Car? = null

    @After fun stop() { car?.stop() }

    private fun start() = Car().also { car = it }
    /** Starts the car with the map alone on the screen, after the app's first pick ("cycle") reached the phone. */
    private fun onMap() = start().screen.also { a ->
        waitFor("the slideshow asked") { Phone.state().getString("layout") == "cycle" }
        // The layout is set only after the app's own first pick reached the phone, so that pick
        // cannot overwrite "map". The wait then needs the map at the full 480 px height, a visible
        // area over 100 px tall, a route and settled(), so no layout animation is still moving it.
        Phone.set("""{"layout":"map"}""")
        waitFor("the map laid out over the screen, with the route") { a.shownLayout == "map" && a.map.height == 480 &&
            a.map.renderer.visible().height() > 100 && a.map.renderer.route != null && a.settled() }
    }
    /** The preview's rule: [route] spans at most 80% of [v] at zoom [z]; the fit takes the highest such zoom. */
    private fun fits(route: List<LatLng>, v: Rect, z: Int) = worldX(route.maxOf { it.lon }, z) - worldX(route.minOf { it.lon }, z) <= v.width() * 0.8 &&
        worldY(route.minOf { it.lat }, z) - worldY(route.maxOf { it.lat }, z) <= v.height() * 0.8
    /**
     * True once the phone has seen any request to /nav/start; tests that only move the map check
     * that it stays false.
     */
    private fun navStarted() = Phone.state().getJSONObject("count").getJSONObject("paths").has("/nav/start")
    private fun nav() = Phone.state().getJSONObject("nav")
    private fun CarActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Both coordinates must agree within 1e-9 degrees; a null place never matches.
     */
    private fun near(a: LatLng?, b: LatLng) = a != null && abs(a.lat - b.lat) < 1e-9 && abs(a.lon - b.lon) < 1e-9
    /**
     * Draws the map into a throwaway bitmap of its size, at least 1x1 so a map not yet laid out
     * still draws; the drawing is what makes the renderer want tiles.
     */
    private fun draw(a: CarActivity) = a.map.draw(Canvas(Bitmap.createBitmap(a.map.width.coerceAtLeast(1), a.map.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
    /**
     * Down at the start, a single move to the end and up there, all at one timestamp: a jump with
     * no steps between.
     */
    private fun drag(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, x0, y0), Triple(MotionEvent.ACTION_MOVE, x1, y1), Triple(MotionEvent.ACTION_UP, x1, y1)))
            MotionEvent.obtain(t, t, action, x, y, 0).also { v.dispatchTouchEvent(it); it.recycle() }
    }
    /** Two fingers: the first stays at (300,200), the second goes down at (500,200) and moves through [to]. */
    private fun twist(v: View, vararg to: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        // Builds an event with n pointers whose ids are 0 and 1; pointer 0 always sits at
        // (300,200), and pointer 1 at (x, y).
        fun send(action: Int, n: Int, x: Float, y: Float) {
            val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(n) { MotionEvent.PointerCoords().apply { if (it == 0) { this.x = 300f; this.y = 200f } else { this.x = x; this.y = y } } }
            MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0).also { v.dispatchTouchEvent(it); it.recycle() }
        }
        send(MotionEvent.ACTION_DOWN, 1, 0f, 0f)
        // ACTION_POINTER_DOWN carries the index of the finger going down in the bits above
        // ACTION_POINTER_INDEX_SHIFT; index 1 is the second finger.
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 500f, 200f)
        for ((x, y) in to) send(MotionEvent.ACTION_MOVE, 2, x, y)
    }

    @Test fun mapDrawsThePhonesTilesDayAndNightAndItsRoute() {
        val a = start().screen
        val r = a.map.renderer
        // The phone gives its route as [lat, lon] pairs under ctl.route, and the list built from
        // them must equal the renderer's route.
        val pts = Phone.state().getJSONObject("ctl").getJSONArray("route")
        val route = (0 until pts.length()).map { LatLng(pts.getJSONArray(it).getDouble(0), pts.getJSONArray(it).getDouble(1)) }
        waitFor("the phone's route on the map") { r.route == route }
        // Tile keys begin with the style and the renderer's zoom. "day/" must appear after
        // drawing, and "night2/" once night is set.
        waitFor("the phone's day tiles") { draw(a); Phone.state().getJSONObject("count").getInt("tiles") > 0 && r.tiles.memory.snapshot().keys.any { it.startsWith("day/${r.zoom}/") } }
        Phone.set("""{"nav":{"night":true}}""")
        waitFor("the phone's night tiles") { draw(a); r.tiles.memory.snapshot().keys.any { it.startsWith("night2/${r.zoom}/") } }
    }

    @Test fun shownPlaceGlidesToANewFixAndFollowsIt() {
        val a = onMap()
        val r = a.map.renderer
        waitFor("the first fix") { r.location != null }
        // Recenter turns following on, so the centre must move with the place.
        press(a.findViewById(R.id.recenter))
        // 0.001° north and 0.001° east is at most about 160 m at any latitude, under the 300 m
        // beyond which no glide happens.
        val to = LatLng(nav().getDouble("lat") + 0.001, nav().getDouble("lon") + 0.001)
        val from = r.location!!
        Phone.set("""{"nav":{"lat":${to.lat},"lon":${to.lon}}}""")
        waitFor("the shown place at the new fix, centred") { near(r.location, to) && near(r.center, to) }
        // It glided there from where it was shown (Robolectric runs the frames at once).
        val m = a.motion
        // The glide must start at the old shown place and take 400–2500 ms. The place shown at
        // half its time must be the plain midpoint of from and to, within 2e-6°.
        assertTrue(near(m.from, from) && m.glideMs in 400..2500)
        val half = m.shownLocation(m.glideStartAt + m.glideMs / 2)!!
        assertEquals((from.lat + to.lat) / 2, half.lat, 2e-6); assertEquals((from.lon + to.lon) / 2, half.lon, 2e-6)
        // A jump of more than 300 m is not glided.
        val far = LatLng(to.lat + 0.01, to.lon)
        Phone.set("""{"nav":{"lat":${far.lat}}}""")
        waitFor("the shown place at the far fix") { near(r.location, far) && near(r.center, far) }
        assertTrue(near(a.motion.from, far))
        // Moving the place must leave following on and must never start navigation.
        assertTrue(a.following && !navStarted())
    }

    @Test fun panStopsFollowingMovingTheMapByTheDragAndRecenterRestoresIt() {
        val a = onMap()
        val r = a.map.renderer
        waitFor("the first fix and a laid-out map") { r.location != null && a.map.width > 0 }
        press(a.findViewById(R.id.recenter))
        assertTrue(a.following)
        val before = r.center
        // The finger moves 100 px left and 60 px down. The map moves with it, so the centre goes
        // 100 world pixels east and 60 north at the same zoom.
        drag(a.map, 400f, 200f, 300f, 260f)
        assertFalse(a.following)
        // Web Mercator there and back: the centre moved by exactly the drag, in world pixels.
        assertEquals(worldX(before.lon, r.zoom) + 100, worldX(r.center.lon, r.zoom), 1e-6)
        assertEquals(worldY(before.lat, r.zoom) - 60, worldY(r.center.lat, r.zoom), 1e-6)
        press(a.findViewById(R.id.recenter))
        assertTrue(a.following)
        assertTrue(near(r.center, r.location!!))
        // A two-finger turn past 12° stops following too, then turns the map.
        twist(a.map, 500f to 260f, 480f to 300f)
        assertFalse(a.following)
        assertTrue(r.rotation in 340f..350f)
        press(a.findViewById(R.id.recenter))
        // Recenter also brings north up again; a wait is used because the turn back may take
        // frames.
        waitFor("north up again") { a.following && r.rotation == 0f }
        assertFalse(navStarted())
    }

    @Test fun aNewRoutePreviewIsFittedIntoTheMap() {
        val a = onMap()
        val r = a.map.renderer
        // The route's bounding box runs 51.5–51.52 and -0.13 to -0.1, so the preview must centre
        // at (51.51, -0.115). The zoom must be the highest at which the route fits into 80% of the
        // visible area.
        Phone.set("""{"ctl":{"route":[[51.5,-0.13],[51.51,-0.12],[51.52,-0.1]]}}""")
        val route = listOf(LatLng(51.5, -0.13), LatLng(51.51, -0.12), LatLng(51.52, -0.1))
        waitFor("the new route") { r.route == route }
        // Showing a new route preview turns following off.
        assertFalse(a.following)
        assertTrue(near(r.center, LatLng(51.51, -0.115)))
        val v = r.visible()
        assertTrue("zoom ${r.zoom} in $v", fits(route, v, r.zoom) && !fits(route, v, r.zoom + 1))
    }

    @Test fun aRouteHeldBeforeTheMapsFirstLayoutIsFittedOnceItHasASize() {
        // The map's visible area after each layout until the route is fitted: the area that the fit saw.
        var fitIn: Rect? = null
        // The hook gets the activity and the service while the car is created. It waits for the
        // service's route, then records the visible area after each global layout while the shown
        // route version still differs, so fitIn ends as the area the fit used.
        val c = Car(created = { a, s ->
            waitFor("the phone's route in the service") { s.route != null }
            a.window.decorView.viewTreeObserver.addOnGlobalLayoutListener { if (a.shownRouteVersion != s.routeVersion) fitIn = a.map.renderer.visible() }
        }).also { car = it }
        val a = c.screen
        val r = a.map.renderer
        waitFor("the route fitted") { a.shownRouteVersion == c.svc.routeVersion }
        // fitIn stays null if no layout ran while the route was still unfitted.
        assertNotNull("fitted before the map's first layout, at zoom ${r.zoom}", fitIn)
        val v = fitIn!!
        val route = r.route!!
        assertTrue("zoom ${r.zoom} in $v", fits(route, v, r.zoom) && !fits(route, v, r.zoom + 1))
        // Every point of the route lies inside the map's visible area.
        for (p in route) assertTrue("$p in $v", v.contains((v.exactCenterX() + worldX(p.lon, r.zoom) - worldX(r.center.lon, r.zoom)).toInt(),
            (v.top + v.height() * r.anchorY + worldY(p.lat, r.zoom) - worldY(r.center.lat, r.zoom)).toInt()))
    }

    @Test fun whileNavigatingAFixNearTheRouteIsShownOnItHeadingAlong() {
        val a = start().screen
        val r = a.map.renderer
        waitFor("the route") { r.route != null }
        // The first two points of the phone's route form the segment the fix is placed beside.
        val (p0, p1) = r.route!!
        // 0.0001° of longitude east of the first segment's middle: about 7 m off the route.
        val off = LatLng((p0.lat + p1.lat) / 2, (p0.lon + p1.lon) / 2 + 0.0001)
        Phone.set("""{"nav":{"navigating":true,"lat":${off.lat},"lon":${off.lon},"speedKmh":40}}""")
        // Metres per degree: 111320 for latitude, times cos(lat) for longitude. They turn the
        // segment into metres for its heading (atan2 of east over north, clockwise from north) and
        // for the fix's signed distance across the segment.
        val kx = 111320.0 * Math.cos(Math.toRadians(p0.lat))
        val sx = (p1.lon - p0.lon) * kx; val sy = (p1.lat - p0.lat) * 111320.0
        val heading = Math.toDegrees(Math.atan2(sx, sy)).toFloat()
        waitFor("the place on the route, heading along it, heading up") {
            val l = r.location ?: return@waitFor false
            val cross = ((l.lon - p0.lon) * kx * sy - (l.lat - p0.lat) * 111320.0 * sx) / Math.hypot(sx, sy)
            // The shown place must lie on the segment within 0.5 m, keep the fix's latitude within
            // 1e-5°, and bear within 1° of the segment's heading. The map must be turned by that
            // bearing while following; 999 makes a missing bearing fail.
            abs(cross) < 0.5 && abs(l.lat - off.lat) < 1e-5 && abs((r.bearing ?: 999f) - heading) < 1f && r.rotation == r.bearing && a.following
        }
        // 0.001° east is about 70 m off: shown where it is.
        val far = LatLng(off.lat, off.lon + 0.001)
        Phone.set("""{"nav":{"lat":${far.lat},"lon":${far.lon}}}""")
        waitFor("the place off the route") { near(r.location, far) }
        // A follower of an empty route, which it allows, still gives a point.
        assertEquals(Pair(0.0, 0.0), RouteFollower(emptyList()).pointAt(10.0))
    }

    /**
     * Twenty presses overshoot both ways, so the zoom must stop at 18 and at 3, and one press down
     * from 18 gives 17.
     */
    @Test fun zoomButtonsStayWithin3To18() {
        val a = start().screen
        val r = a.map.renderer
        repeat(20) { a.findViewById<View>(R.id.zoomIn).performClick() }
        assertEquals(18, r.zoom)
        a.findViewById<View>(R.id.zoomOut).performClick()
        assertEquals(17, r.zoom)
        repeat(20) { a.findViewById<View>(R.id.zoomOut).performClick() }
        assertEquals(3, r.zoom)
    }

    @Test fun startShowsThePhonesStepAndEtaInBannerAndChips() {
        val a = start().screen
        waitFor("the route preview's start button") { a.findViewById<View>(R.id.navAction).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.navAction).performClick()
        // The phone's first route turns right at its step, so the cue must read "Turn right".
        waitFor("the turn banner") { a.findViewById<View>(R.id.turnBanner).visibility == View.VISIBLE && a.text(R.id.turnCue) == "Turn right" }
        val n = nav()
        val stepM = n.getJSONObject("step").getDouble("distanceM")
        // The step distance is rounded to the nearest 10 m, so 137 m reads "140 m"; the turn chip
        // shows the same text.
        assertEquals("${(stepM / 10).roundToInt() * 10} m", a.text(R.id.turnDistance))
        assertEquals(a.text(R.id.turnDistance), a.text(R.id.turnChipText))
        // The expected chip uses the device's time format in the Europe/London zone, the remaining
        // seconds rounded to minutes, and the metres as km with one decimal in the default locale
        // (4321 m gives "4.3 km").
        val eta = android.text.format.DateFormat.getTimeFormat(a).apply { timeZone = TimeZone.getTimeZone("Europe/London") }
            .format(java.util.Date(n.getLong("etaMillis")))
        val km = String.format(java.util.Locale.getDefault(), "%.1f km", n.getDouble("remainingM") / 1000)
        waitFor("the ETA chip") { a.text(R.id.etaChip) == "$eta  ·  ${(n.getDouble("remainingS") / 60).roundToInt()} min  ·  $km" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.navStop).visibility)
        assertEquals(R.drawable.ic_next, shadowOf(a.findViewById<ImageView>(R.id.turnIcon).drawable).createdFromResId)
        // A route that bends left: the step is a left turn.
        Phone.set("""{"nav":{"navigating":false},"ctl":{"route":[[51.5,-0.12],[51.501,-0.12],[51.501,-0.122]]}}""")
        waitFor("the new route's preview") { a.findViewById<View>(R.id.navAction).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.navAction).performClick()
        waitFor("the left turn") { a.text(R.id.turnCue) == "Turn left" }
        assertEquals(R.drawable.ic_prev, shadowOf(a.findViewById<ImageView>(R.id.turnIcon).drawable).createdFromResId)
    }

    @Test fun navButtonsReachThePhoneAndARerouteShowsItsNote() {
        val a = start().screen
        waitFor("the route preview") { a.findViewById<View>(R.id.navAction).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.navAction).performClick()
        waitFor("navigating on the phone and the car") { nav().getBoolean("navigating") && a.findViewById<View>(R.id.navStop).visibility == View.VISIBLE }
        // The route version before the reroute; the reroute must raise it by exactly one.
        val version = nav().getInt("routeVersion")
        a.findViewById<View>(R.id.navReroute).performClick()
        waitFor("the reroute's note") { a.statusLine.text.toString() == a.getString(R.string.reroute_new) }
        assertEquals(1, nav().getInt("rerouteSeq"))
        waitFor("the new route on the map") { a.service!!.routeVersion == version + 1 }
        a.findViewById<View>(R.id.navVoice).performClick()
        waitFor("voice off on the phone") { !nav().getBoolean("voice") }
        // The phone's last /cmd must be the voice toggle with the value false.
        val cmd = Phone.seen().getJSONArray("cmds").let { it.getJSONObject(it.length() - 1) }
        assertEquals("voice", cmd.getString("action")); assertFalse(cmd.getBoolean("value"))
        a.findViewById<View>(R.id.navStop).performClick()
        waitFor("navigation stopped") { !nav().getBoolean("navigating") && a.findViewById<View>(R.id.navStop).visibility == View.GONE }
        // With navigation stopped, the secondary button must clear the route both on the phone and
        // on the map.
        a.findViewById<View>(R.id.navSecondary).performClick()
        waitFor("the route cleared") { !nav().getBoolean("hasRoute") && a.map.renderer.route == null }
        // Without a route the phone refuses a reroute; the car says so.
        a.findViewById<View>(R.id.navReroute).performClick()
        waitFor("the refused reroute's note") { a.statusLine.text.toString() == a.getString(R.string.reroute_failed_phone) }
    }

    @Test fun announcementIsSpokenOncePerId() {
        val car = start()
        // The engine's init is fired by hand with SUCCESS, since speaking waits for it.
        val tts = shadowOf(car.svc.tts!!)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        Phone.set("""{"nav":{"announce":{"id":"a1","text":"Turn left"}}}""")
        waitFor("the announcement") { tts.spokenTextList == listOf("Turn left") }
        // Three more /state polls let the same id be seen again, and it must still have been
        // spoken only once.
        val polls = Phone.state().getJSONObject("count").getJSONObject("paths").getInt("/state")
        waitFor("three more polls") { Phone.state().getJSONObject("count").getJSONObject("paths").getInt("/state") >= polls + 3 }
        assertEquals(listOf("Turn left"), tts.spokenTextList)
        Phone.set("""{"nav":{"announce":{"id":"a2","text":"Turn left"}}}""")
        waitFor("the second announcement") { tts.spokenTextList == listOf("Turn left", "Turn left") }
        // With voice off an announcement is not spoken.
        car.screen.findViewById<View>(R.id.navVoice).performClick()
        Phone.set("""{"nav":{"announce":{"id":"a3","text":"Turn right"}}}""")
        // lastSpoken reaching "a3" shows the announcement was handled; only the spoken count
        // staying at 2 shows it was not heard.
        waitFor("voice off on the phone, and a poll after") { !nav().getBoolean("voice") && car.svc.lastSpoken == "a3" }
        assertEquals(2, tts.spokenTextList.size)
    }
}
