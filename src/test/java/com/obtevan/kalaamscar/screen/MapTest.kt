package com.obtevan.kalaamscar.screen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.worldX
import com.obtevan.myandroidauto.nav.worldY
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    private fun nav() = Phone.state().getJSONObject("nav")
    private fun CarActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun near(a: LatLng?, b: LatLng) = a != null && abs(a.lat - b.lat) < 1e-9 && abs(a.lon - b.lon) < 1e-9
    private fun draw(a: CarActivity) = a.map.draw(Canvas(Bitmap.createBitmap(a.map.width.coerceAtLeast(1), a.map.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
    private fun drag(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, x0, y0), Triple(MotionEvent.ACTION_MOVE, x1, y1), Triple(MotionEvent.ACTION_UP, x1, y1)))
            MotionEvent.obtain(t, t, action, x, y, 0).also { v.dispatchTouchEvent(it); it.recycle() }
    }

    @Test fun mapDrawsThePhonesTilesDayAndNightAndItsRoute() {
        val a = start().screen
        val r = a.map.renderer
        val pts = Phone.state().getJSONObject("ctl").getJSONArray("route")
        val route = (0 until pts.length()).map { LatLng(pts.getJSONArray(it).getDouble(0), pts.getJSONArray(it).getDouble(1)) }
        waitFor("the phone's route on the map") { r.route == route }
        waitFor("the phone's day tiles") { draw(a); Phone.state().getJSONObject("count").getInt("tiles") > 0 && r.tiles.memory.snapshot().keys.any { it.startsWith("day/${r.zoom}/") } }
        Phone.set("""{"nav":{"night":true}}""")
        waitFor("the phone's night tiles") { draw(a); r.tiles.memory.snapshot().keys.any { it.startsWith("night2/${r.zoom}/") } }
    }

    @Test fun shownPlaceGlidesToANewFixAndFollowsIt() {
        val a = start().screen
        val r = a.map.renderer
        waitFor("the first fix") { r.location != null }
        a.findViewById<View>(R.id.recenter).performClick()
        val to = LatLng(nav().getDouble("lat") + 0.001, nav().getDouble("lon") + 0.001)
        Phone.set("""{"nav":{"lat":${to.lat},"lon":${to.lon}}}""")
        waitFor("the shown place at the new fix, centred") { near(r.location, to) && near(r.center, to) }
        assertTrue(a.following)
    }

    @Test fun panStopsFollowingMovingTheMapByTheDragAndRecenterRestoresIt() {
        val a = start().screen
        val r = a.map.renderer
        waitFor("the first fix and a laid-out map") { r.location != null && a.map.width > 0 }
        a.findViewById<View>(R.id.recenter).performClick()
        assertTrue(a.following)
        val before = r.center
        drag(a.map, 400f, 200f, 300f, 260f)
        assertFalse(a.following)
        // Web Mercator there and back: the centre moved by exactly the drag, in world pixels.
        assertEquals(worldX(before.lon, r.zoom) + 100, worldX(r.center.lon, r.zoom), 1e-6)
        assertEquals(worldY(before.lat, r.zoom) - 60, worldY(r.center.lat, r.zoom), 1e-6)
        a.findViewById<View>(R.id.recenter).performClick()
        assertTrue(a.following)
        assertTrue(near(r.center, r.location!!))
    }

    @Test fun aNewRoutePreviewIsFittedIntoTheMap() {
        val a = start().screen
        val r = a.map.renderer
        waitFor("the route") { r.route != null }
        val route = r.route!!
        assertFalse(a.following)
        assertTrue(near(r.center, LatLng((route.minOf { it.lat } + route.maxOf { it.lat }) / 2, (route.minOf { it.lon } + route.maxOf { it.lon }) / 2)))
        fun fits(z: Int) = worldX(route.maxOf { it.lon }, z) - worldX(route.minOf { it.lon }, z) <= r.width * 0.8 &&
            worldY(route.minOf { it.lat }, z) - worldY(route.maxOf { it.lat }, z) <= r.height * 0.8
        assertTrue("zoom ${r.zoom} in ${r.width}x${r.height}", fits(r.zoom) && !fits(r.zoom + 1))
    }

    @Test fun whileNavigatingAFixNearTheRouteIsShownOnItHeadingAlong() {
        val a = start().screen
        val r = a.map.renderer
        waitFor("the route") { r.route != null }
        val (p0, p1) = r.route!!
        // 0.0001° of longitude east of the first segment's middle: about 7 m off the route.
        val off = LatLng((p0.lat + p1.lat) / 2, (p0.lon + p1.lon) / 2 + 0.0001)
        Phone.set("""{"nav":{"navigating":true,"lat":${off.lat},"lon":${off.lon},"speedKmh":40}}""")
        val kx = 111320.0 * Math.cos(Math.toRadians(p0.lat))
        val sx = (p1.lon - p0.lon) * kx; val sy = (p1.lat - p0.lat) * 111320.0
        val heading = Math.toDegrees(Math.atan2(sx, sy)).toFloat()
        waitFor("the place on the route, heading along it, heading up") {
            val l = r.location ?: return@waitFor false
            val cross = ((l.lon - p0.lon) * kx * sy - (l.lat - p0.lat) * 111320.0 * sx) / Math.hypot(sx, sy)
            abs(cross) < 0.5 && abs(l.lat - off.lat) < 1e-5 && abs((r.bearing ?: 999f) - heading) < 1f && r.rotation == r.bearing && a.following
        }
        // 0.001° east is about 70 m off: shown where it is.
        val far = LatLng(off.lat, off.lon + 0.001)
        Phone.set("""{"nav":{"lat":${far.lat},"lon":${far.lon}}}""")
        waitFor("the place off the route") { near(r.location, far) }
    }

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
        waitFor("the turn banner") { a.findViewById<View>(R.id.turnBanner).visibility == View.VISIBLE && a.text(R.id.turnCue) == "Turn right" }
        val n = nav()
        val stepM = n.getJSONObject("step").getDouble("distanceM")
        assertEquals("${(stepM / 10).roundToInt() * 10} m", a.text(R.id.turnDistance))
        assertEquals(a.text(R.id.turnDistance), a.text(R.id.turnChipText))
        val eta = android.text.format.DateFormat.getTimeFormat(a).apply { timeZone = TimeZone.getTimeZone("Europe/London") }
            .format(java.util.Date(n.getLong("etaMillis")))
        val km = String.format(java.util.Locale.getDefault(), "%.1f km", n.getDouble("remainingM") / 1000)
        waitFor("the ETA chip") { a.text(R.id.etaChip) == "$eta  ·  ${(n.getDouble("remainingS") / 60).roundToInt()} min  ·  $km" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.navStop).visibility)
    }

    @Test fun navButtonsReachThePhoneAndARerouteShowsItsNote() {
        val a = start().screen
        waitFor("the route preview") { a.findViewById<View>(R.id.navAction).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.navAction).performClick()
        waitFor("navigating on the phone and the car") { nav().getBoolean("navigating") && a.findViewById<View>(R.id.navStop).visibility == View.VISIBLE }
        val version = nav().getInt("routeVersion")
        a.findViewById<View>(R.id.navReroute).performClick()
        waitFor("the reroute's note") { a.statusLine.text.toString() == a.getString(R.string.reroute_new) }
        assertEquals(1, nav().getInt("rerouteSeq"))
        waitFor("the new route on the map") { a.service!!.routeVersion == version + 1 }
        a.findViewById<View>(R.id.navVoice).performClick()
        waitFor("voice off on the phone") { !nav().getBoolean("voice") }
        val cmd = Phone.seen().getJSONArray("cmds").let { it.getJSONObject(it.length() - 1) }
        assertEquals("voice", cmd.getString("action")); assertFalse(cmd.getBoolean("value"))
        a.findViewById<View>(R.id.navStop).performClick()
        waitFor("navigation stopped") { !nav().getBoolean("navigating") && a.findViewById<View>(R.id.navStop).visibility == View.GONE }
        a.findViewById<View>(R.id.navSecondary).performClick()
        waitFor("the route cleared") { !nav().getBoolean("hasRoute") && a.map.renderer.route == null }
    }

    @Test fun announcementIsSpokenOncePerId() {
        val car = start()
        val tts = shadowOf(car.svc.tts!!)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        Phone.set("""{"nav":{"announce":{"id":"a1","text":"Turn left"}}}""")
        waitFor("the announcement") { tts.spokenTextList == listOf("Turn left") }
        val polls = Phone.state().getJSONObject("count").getJSONObject("paths").getInt("/state")
        waitFor("three more polls") { Phone.state().getJSONObject("count").getJSONObject("paths").getInt("/state") >= polls + 3 }
        assertEquals(listOf("Turn left"), tts.spokenTextList)
        Phone.set("""{"nav":{"announce":{"id":"a2","text":"Turn left"}}}""")
        waitFor("the second announcement") { tts.spokenTextList == listOf("Turn left", "Turn left") }
    }
}
