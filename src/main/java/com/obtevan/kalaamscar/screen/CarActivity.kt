package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.obtevan.myandroidauto.ClockView
import com.obtevan.myandroidauto.IoLambda0
import com.obtevan.myandroidauto.nav.TileMapView
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CarActivity : Activity(), ScreenService.Listener {
    lateinit var address: EditText
    var bothSince: String? = null
    var broken: Boolean = false
    var chipHighlighted: Boolean = false
    var clockButtonsAt: Long = 0
    var clockView: ClockView? = null
    var closingByItself: Boolean = false
    lateinit var connectPanel: View
    lateinit var content: LinearLayout
    var cycleAt: Long = 0
    var cycleIndex: Int = 0
    var cycleLogs: Int = 0
    var cycleUntil: Long = 0
    var dashFrame: View? = null
    var dashOnStartDone = false
    var lastMileageBeepAt: Long = 0
    var lastNoticeAt: Long = 0
    var lastObdBeepAt: Long = 0
    var layoutMenu: PopupWindow? = null
    lateinit var leftNext: ImageButton
    lateinit var leftPlayPause: ImageButton
    lateinit var leftPrev: ImageButton
    var localVolumeAt: Long = 0
    lateinit var map: TileMapView
    var mapPane: View? = null
    lateinit var menuPlay: ImageButton
    var mileageView: TextView? = null
    var miniTurn: View? = null
    var mirrorBar: LinearLayout? = null
    var mirrorFab: ImageButton? = null
    var mirrorItemGap: Int = 0
    var mirrorItemSize: Int = 0
    lateinit var mirrorPane: FrameLayout
    var mirrorPhoneH: Int = 0
    var mirrorPhoneW: Int = 0
    lateinit var mirrorPlay: ImageButton
    var mirrorPlayer: MirrorPlayer? = null
    lateinit var mirrorScroll: LinearLayout
    var mirrorShowing: Boolean = false
    lateinit var mirrorStatus: TextView
    var mirrorSurface: Surface? = null
    var mirrorTurned: Boolean = false
    lateinit var mirrorView: TextureView
    var mirrorWeak: TextView? = null
    var motion: MapMotion? = null
    var music: List<*>? = null
    var musicBar: View? = null
    var musicPane: View? = null
    var navAction: Button? = null
    lateinit var navBar: View
    lateinit var navReroute: ImageButton
    var navSecondary: Button? = null
    lateinit var navStop: ImageButton
    lateinit var navText: TextView
    lateinit var navVoice: ImageButton
    var nextFadeIn: Boolean = false
    var nextFromCard: Boolean = false
    var noticeBanner: TextView? = null
    var obdBeside: Boolean = false
    var obdButtonsAt: Long = 0
    var obdDotBlinks: Boolean = false
    var obdHud: Boolean = false
    var obdTileH: Int = 0
    var obdTileW: Int = 0
    var phoneShown: Boolean = false
    var phoneSound: JSONObject? = null
    var pinDialog: AlertDialog? = null
    var pinField: EditText? = null
    var pinTriedAt: Long = 0
    var problemText: TextView? = null
    var rerouteAskedAt: Long = 0
    var rerouteNote: String? = null
    var rerouteNoteUntil: Long = 0
    var reroutingNow: Boolean = false
    var seeking: Boolean = false
    var seenBye: Int = 0
    var service: ScreenService? = null
    var showClock: Boolean = false
    var showDash: Boolean = false
    var showObd: Boolean = false
    var showPhotos: Boolean = false
    var shownLayout: String? = null
    var speedBadge: TextView? = null
    var startClosing: Boolean = false
    var statusLine: TextView? = null
    var thinBar: Boolean = false
    var tilesPanel: View? = null
    var tilesRow: LinearLayout? = null
    lateinit var toggleCards: ImageButton
    var toolbar: LinearLayout? = null
    lateinit var toolbarLeft: LinearLayout
    lateinit var toolbarMute: ImageButton
    lateinit var toolbarVolume: ImageButton
    var touchDownAt: Long = 0
    var touchHintAt: Long = 0
    var touchPoints: JSONArray? = null
    lateinit var turnBanner: LinearLayout
    var turnChip: View? = null
    var turnChipIcon: ImageView? = null
    var turnChipText: TextView? = null
    var turnCue: TextView? = null
    var turnDistance: TextView? = null
    var turnIcon: ImageView? = null
    var updateButton: ImageButton? = null
    var voiceTappedAt: Long = 0
    var volumeBar: SeekBar? = null
    var volumeDragging: Boolean = false
    lateinit var volumePanel: View
    var volumeText: TextView? = null
    var wasNavigating: Boolean = false
    val connection = CarActivityConnection(this)
    val handler = Handler(Looper.getMainLooper())
    val tick = CarActivityTick(this, 0)
    var voiceOn: Boolean = true
    val hideTiles = CarActivityLambda48(this, 2)
    val topRowLazy = lazy(CarActivityTopRow(this, 0))
    val hideVolume = CarActivityLambda48(this, 3)
    var shownRouteVersion: Int = -1
    var showMap: Boolean = true
    var showMusic: Boolean = true
    val obdPaneLazy = lazy(CarActivityLazy(this, 12))
    var dashKey: String = ""
    val dashGridLazy = lazy(CarActivityLazy(this, 6))
    val toDashLazy = lazy(CarActivityLazy(this, 26))
    val centreOnLayout = CarActivityLambda1(this, 3)
    val dashBarLazy = lazy(CarActivityLazy(this, 3))
    val dashHomes = ArrayList<View>()
    val photoShowLazy = lazy(CarActivityLazy(this, 14))
    val clockPaneLazy = lazy(CarActivityLazy(this, 2))
    val obdGridLazy = lazy(CarActivityLazy(this, 10))
    val obdMessageLazy = lazy(CarActivityLazy(this, 11))
    var obdTilesKey: String? = ""
    val obdValues = ArrayList<TextView>()
    val obdLabels = ArrayList<TextView>()
    val obdUnits = ArrayList<TextView>()
    val obdTiles = ArrayList<View>()
    var cardsShown: Boolean = true
    var phoneZone: TimeZone = TimeZone.getDefault()
    var seenRerouteSeq: Int = -1
    var shownVolume: Int = -1
    var mileageSizePercent: Int = 70
    val mirrorItems = ArrayList<View>()
    val foldMirrorBar = CarActivityLambda48(this, 4)
    val fabDrag = CarActivityFabDrag(this)
    val closeLayoutMenu = CarActivityLambda48(this, 5)
    val startDotLazy = lazy(CarActivityLazy(this, 25))
    val screenDotLazy = lazy(CarActivityLazy(this, 16))
    val obdDotLazy = lazy(CarActivityLazy(this, 0))
    val obdBlink = CarActivityTick(this, 1)
    val closeStartClock = CarActivityLambda48(this, 6)
    val clockFade = CarActivityLambda48(this, 7)
    var cycleShown: String? = "dash"
    val gpsNoteLazy = lazy(CarActivityLazy(this, 7))

    companion object {
        @JvmStatic
        fun removeOverlay(view: ImageView?, activity: CarActivity) {
            // The view is detached and its drawable cleared before the bitmap is recycled, so it
            // can never draw a recycled bitmap. A null view does nothing.
            if (view == null) return
            (view.parent as? ViewGroup)?.removeView(view)
            // Only bitmap drawables are recycled; any other drawable is just cleared.
            val bitmap: Bitmap? = (view.drawable as? BitmapDrawable)?.bitmap
            view.setImageDrawable(null)
            bitmap?.recycle()
        }

        @JvmStatic
        fun `buildObdTiles$text`(activity: CarActivity, text: String, color: Int, bold: Boolean): TextView {
            val view = TextView(activity)
            view.text = text
            view.setTextColor(color)
            view.gravity = Gravity.CENTER
            // Turning off font padding and limiting to one line keep tile text centred and its
            // height fixed.
            view.includeFontPadding = false
            view.maxLines = 1
            if (bold) {
                view.typeface = Typeface.DEFAULT_BOLD
            }
            return view
        }

        @JvmStatic
        fun clock(ms: Long): String {
            // Negative input counts as zero. For example, 3,725,000 ms gives "1:02:05" and 65,000
            // ms gives "1:05". Hours appear only when nonzero, and minutes are not padded when
            // they lead.
            var seconds = ms / 1000
            if (seconds < 0L) {
                seconds = 0L
            }
            val hours = seconds / 3600
            val minutes = seconds % 3600 / 60
            val secs = seconds % 60
            return if (hours > 0L) {
                // Locale.US keeps the digits ASCII whatever the device locale is.
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
            } else {
                String.format(Locale.US, "%d:%02d", minutes, secs)
            }
        }

        // Stores a touch point as fractions of the view size (axes swapped when turned)
        // with its time since touch down.
        @JvmStatic
        @Throws(JSONException::class)
        fun `mirrorTouch$add$118`(
            activity: CarActivity,
            width: Float,
            height: Float,
            turned: Boolean,
            x: Float,
            y: Float,
            time: Long
        ) {
            val points = activity.touchPoints ?: return
            // The list holds at most 120 points. Once full, the last point is dropped before the
            // new one is added, so early points stay and only the newest slot keeps being
            // replaced.
            if (points.length() >= 120) {
                points.remove(points.length() - 1)
            }
            val fracX = (x / width).coerceIn(0.0f, 1.0f)
            val fracY = (y / height).coerceIn(0.0f, 1.0f)
            // When turned, the axes swap and the x axis is flipped. For example, x=50 of width 200
            // gives 0.25 and y=30 of height 100 gives 0.3, so the stored point is (0.7, 0.25).
            // Unturned, it is (0.25, 0.3).
            val pointX = if (turned) 1.0f - fracY else fracX
            val pointY = if (!turned) fracY else fracX
            // Each point is stored as [x, y, ms since touch down], with x and y already clamped to
            // 0..1.
            points.put(JSONArray().put(pointX.toDouble()).put(pointY.toDouble()).put(time - activity.touchDownAt))
        }

        @JvmStatic
        fun obdConnected(state: JSONObject?): Boolean {
            // Connected only when the adapter flag is true and the status is exactly "connected".
            // A missing state or obd object counts as not connected.
            val obd = state?.optJSONObject("obd") ?: return false
            return obd.optBoolean("adapter") && obd.optString("status") == "connected"
        }

        @JvmStatic
        fun setTextIfChanged(view: TextView, text: CharSequence) {
            // Comparing plain strings skips a redundant set and the relayout it triggers. As a
            // side effect, a change in spans alone is ignored.
            if (view.text.toString() != text.toString()) {
                view.text = text
            }
        }

        @JvmStatic
        fun `setUpClock$show`(
            name: TextView,
            clock: ClockView,
            play: TextView,
            hud: TextView,
            white: TextView,
            smooth: TextView,
            activity: CarActivity
        ) {
            name.text = "\u25f7 " + ClockView.NAMES[clock.design]
            play.text = if (clock.playing) "\u23f8" else "\u25b6"
            // The two colours mark the HUD as on or off, the same pair used for the OBD HUD label.
            hud.setTextColor(if (clock.hud) -16718432 else -3355444)
            white.text = if (clock.white) "White" else "Colour"
            smooth.text = if (clock.smooth) "Smooth" else "Tick"
            val ids = intArrayOf(R.id.clockWhite, R.id.clockSmooth)
            // The white and smooth toggles are shown every time the clock controls are refreshed.
            for (id in ids) {
                activity.findViewById<View>(id).visibility = View.VISIBLE
            }
        }

        @JvmStatic
        fun `setUpMirrorToolbar$round`(
            activity: CarActivity,
            density: Float,
            icon: Int,
            accent: Boolean,
            press: () -> Unit
        ): ImageButton {
            val button = ImageButton(activity)
            button.setImageResource(icon)
            button.setBackgroundResource(if (accent) R.drawable.round_accent else R.drawable.round_button)
            button.scaleType = ImageView.ScaleType.CENTER_INSIDE
            // The padding is 14 dp converted to pixels, and the elevation is 6 dp.
            val pad = (14 * density).toInt()
            button.setPadding(pad, pad, pad, pad)
            button.elevation = 6 * density
            button.setOnClickListener { press() }
            return button
        }

        @JvmStatic
        fun `setUpObd$showHud`(hud: TextView, activity: CarActivity) {
            hud.setTextColor(if (activity.obdHud) -16718432 else -3355444)
            activity.obdPane.setBackgroundColor(-16777216)
            // In HUD mode the grid is mirrored horizontally, and the pane background is reset each
            // time.
            activity.obdGrid.scaleX = if (activity.obdHud) -1.0f else 1.0f
        }

        // Left, top, right and bottom of a shown view relative to the origin, or null.
        @JvmStatic
        fun `sizeMileage$edges`(view: View, origin: IntArray): IntArray? {
            // Hidden views and views not yet measured (zero width) give null.
            if (view.isShown && view.width != 0) {
                val location = IntArray(2)
                view.getLocationInWindow(location)
                // For example, location (120, 80) with origin (20, 30) and a size of 50×40 gives
                // [100, 50, 150, 90].
                val left = location[0] - origin[0]
                val top = location[1] - origin[1]
                return intArrayOf(left, top, view.width + left, view.height + top)
            }
            return null
        }

        @JvmStatic
        fun `toggleLayoutMenu$roundButton`(
            activity: CarActivity,
            density: Float,
            icon: Int,
            tint: Int,
            describe: String,
            press: (ImageButton) -> Unit
        ): ImageButton {
            val button = ImageButton(activity)
            button.setImageResource(icon)
            button.setBackgroundResource(R.drawable.round_button)
            // The tint recolours the shared round background, so every button here can differ in
            // colour.
            button.backgroundTintList = ColorStateList.valueOf(tint)
            button.scaleType = ImageView.ScaleType.FIT_CENTER
            val pad = (14 * density).toInt()
            button.setPadding(pad, pad, pad, pad)
            button.contentDescription = describe
            // The press handler receives the button itself, so it can be used to anchor or
            // restyle.
            button.setOnClickListener { press(button) }
            return button
        }

        @JvmStatic
        fun `transition$settle`(view: View): Tween {
            val tween = tween(view)
            tween.alpha(1.0f)
            tween.scaleX(1.0f)
            tween.scaleY(1.0f)
            tween.translationX(0.0f)
            tween.translationY(0.0f)
            // The view settles back to full opacity, unit scale and no offset over 450 ms.
            tween.setDuration(450L)
            tween.interpolator = DecelerateInterpolator()
            // No end action runs when this tween finishes.
            tween.end = null
            return tween
        }

        @JvmStatic
        fun `turnMirror$default`(activity: CarActivity) {
            // The mirror is turned using the view's current measured size.
            activity.turnMirror(activity.mirrorView.width, activity.mirrorView.height)
        }
    }

    fun afterLayout(view: View, action: () -> Unit) {
        // requestLayout forces a new layout pass so the pre-draw listener gets a chance to fire.
        // done is also posted after 400 ms, so it is reached even if no draw follows.
        val second = Ref.BooleanRef()
        val done = CarActivityShowMirror5(second, action, 1)
        val left = Ref.IntRef()
        view.viewTreeObserver.addOnPreDrawListener(CarActivityAfterLayout(left, view, done))
        view.requestLayout()
        handler.postDelayed(IoLambda0(done, view, 18, false), 400L)
    }

    fun applyCards() {
        // The toggle stays visible but is dimmed while the cards are hidden.
        toggleCards.alpha = if (cardsShown) 1.0f else 0.4f
        navBar.visibility = if (cardsShown) View.VISIBLE else View.GONE
        if (!cardsShown) {
            turnBanner.visibility = View.GONE
            // Hiding the cards clears the map's visible area, then redraws the map.
            map.renderer.visibleArea = null
            map.invalidate()
        }
        // render runs whether the cards were shown or hidden.
        render()
    }
}
