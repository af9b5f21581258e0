package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.TextView
import com.obtevan.myandroidauto.nav.TileMapView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class AppTest {
    private var car: Car? = null

    @After fun stop() { car?.stop() }

    @Test fun screenStartsWithItsViewsAndShowsThePhonesState() {
        val car = Car().also { car = it }
        val a = car.screen
        assertNotNull(a.findViewById<TileMapView>(R.id.map))
        assertNotNull(a.findViewById<View>(R.id.musicBar))
        waitFor("the phone's song") { a.findViewById<TextView>(R.id.barTitle).text.toString() == Phone.state().getJSONObject("music").getJSONObject("item").getString("title") }
        assertTrue(car.svc.connected)
        // a button's /cmd shows in the phone's next state
        a.findViewById<View>(R.id.barPlayPause).performClick()
        waitFor("the phone paused") { !JSONObject(Phone.call("GET", "/state")).getJSONObject("music").getBoolean("playing") }
    }
}
