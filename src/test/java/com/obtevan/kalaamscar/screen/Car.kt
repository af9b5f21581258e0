package com.obtevan.kalaamscar.screen

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.obtevan.myandroidauto.SplashView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.net.HttpURLConnection
import java.net.URL

/** The phone stand-in (stubs/phone.py) that stubs/netns.sh starts; its own control paths. */
object Phone {
    val addr: String = System.getProperty("phone.addr") ?: "10.87.0.2:8765"

    fun call(method: String, path: String, body: String? = null): String {
        val c = URL("http://$addr$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 3000; c.readTimeout = 10000
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
    }

    fun reset() { call("POST", "/_reset") }
    fun set(json: String) { call("POST", "/_set", json) }
    fun state() = JSONObject(call("GET", "/_state"))
    fun seen() = state().getJSONObject("seen")
}

/** Does the host's part: starts the app the way Android would, pointed at the stand-in, and runs its main looper.
 *  Robolectric draws no frames by itself, so the splash, which leaves after its frames and takes touches meanwhile,
 *  counts as already shown unless [splash] lets it show. [created] runs once the screen is created, before its start and first layout. */
class Car(manual: String? = Phone.addr, pin: String? = null, reset: Boolean = true, splash: Boolean = false,
          created: (CarActivity, ScreenService) -> Unit = { _, _ -> }) {
    val context: Context = RuntimeEnvironment.getApplication()
    val service: ServiceController<ScreenService>
    val activity: ActivityController<CarActivity>

    init {
        if (reset) Phone.reset()
        if (!splash) SplashView.shown = true
        context.getSharedPreferences("link", Context.MODE_PRIVATE).edit().apply {
            if (manual != null) putString("manual", manual)
            if (pin != null) putString("pin", pin)
        }.commit()
        service = Robolectric.buildService(ScreenService::class.java).create().startCommand(0, 1)
        shadowOf(context as android.app.Application).setComponentNameAndServiceForBindService(
            ComponentName(context, ScreenService::class.java), service.get().onBind(null))
        activity = Robolectric.buildActivity(CarActivity::class.java).create().also { created(it.get(), service.get()) }
            .start().postCreate(null).resume().visible().topActivityResumed(true)
        idle()
    }

    val screen: CarActivity get() = activity.get()
    val svc: ScreenService get() = service.get()

    fun stop() {
        activity.pause().stop().destroy()
        service.destroy()
        idle()
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Whether the start screen is gone and no layout change slides or zooms the screen, so a touch lands where a view shows. */
fun CarActivity.settled() = findViewById<View>(R.id.startClock).visibility == View.GONE &&
    listOf(content, content.parent as View).all { it.matrix.isIdentity }

/** Taps the screen where [v] shows (its centre, or [x], [y] inside it), sent through the window as a user's touch. */
fun press(v: View, x: Float = v.width / 2f, y: Float = v.height / 2f) {
    val at = IntArray(2).also { v.getLocationInWindow(it) }
    val t = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
        MotionEvent.obtain(t, t + 50L * i, action, at[0] + x, at[1] + y, 0).also { v.rootView.dispatchTouchEvent(it); it.recycle() }
    }
    idle()
}

/** Lets [ms] pass on the main looper's clock and in real time, so that both delayed posts and other threads run. */
fun pass(ms: Long) {
    var left = ms
    while (left > 0) {
        val step = minOf(left, 50)
        Thread.sleep(step)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
        left -= step
    }
}

/** Runs the main looper until [cond] holds, failing after [ms]. */
fun waitFor(what: String, ms: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        pass(50)
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for: $what")
    }
}
