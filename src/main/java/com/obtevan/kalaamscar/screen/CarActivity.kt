/*
 * Runs the car's touch screen as an Activity that starts and binds ScreenService and redraws
 * whenever the service calls render() through ScreenService.Listener. render() reads the service's
 * JSON state and works through it in a fixed order: it picks the layout with applyLayout, which
 * moves panes through applyPanes and may animate the change, then handles mirroring, mileage,
 * music and volume, navigation through renderNav, the OBD tiles through renderObd, and the status
 * line through renderPhone. Fields such as shownLayout, the show* flags, thinBar and dashHomes
 * carry the layout from one call to the next. setUp builds every view reference once, and broken
 * makes the lifecycle methods skip service work when setUp fails.
 */
package com.obtevan.kalaamscar.screen

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.CarActivityTouchListener
import com.obtevan.myandroidauto.ClockView
import com.obtevan.myandroidauto.ScrollingTextView
import com.obtevan.myandroidauto.AfterLayoutFallback
import com.obtevan.myandroidauto.SplashView
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.RouteFollower
import com.obtevan.myandroidauto.nav.TileMapView
import com.obtevan.myandroidauto.nav.worldX
import com.obtevan.myandroidauto.nav.worldY
import java.io.File
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.random.nextInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Touch UI for the car screen.
 *
 * If [onCreate] fails to set the screen up, the exception is recorded and,
 * instead of going dark, the screen shows "crash.txt" (or a description of
 * the exception when that file can't be read).
 */
@Suppress("DEPRECATION")
class CarActivity : Activity(), ScreenService.Listener {
    /**
     * Address for a manual connection. connectByHand saves it trimmed under the "manual"
     * preference, and setUp puts the saved value back into the field.
     */
    lateinit var address: EditText
    /**
     * While this is non-null, render keeps the screen on "both". An empty string is replaced with
     * the first layout the phone reports. Any later, different layout sets it back to null, which
     * releases the screen. pickLayout also sets it to null, so a layout chosen here is shown at
     * once.
     */
    var bothSince: String? = null
    /**
     * Set only in the onCreate catch block after setUp throws. onStart and onDestroy check it and
     * skip the ticker, the listener removal and unbindService, so nothing built halfway by setUp
     * is used.
     */
    var broken: Boolean = false
    var chipHighlighted: Boolean = false
    /**
     * elapsedRealtime of the last tap on the clock or of its creation. fadeClockButtons shows the
     * clock buttons at full strength for 6 s after this moment, then dims them.
     */
    var clockButtonsAt: Long = 0
    var clockView: ClockView? = null
    var closingByItself: Boolean = false
    lateinit var connectPanel: View
    lateinit var content: LinearLayout
    /**
     * Slideshow state used by cycleLayout. cycleAt is zero until a cycle starts, and render sets
     * it back to zero whenever the phone's layout is not "cycle", so the next cycle starts over on
     * the dashboard. cycleUntil is the elapsedRealtime at which the current page gives way.
     */
    var cycleAt: Long = 0
    var cycleIndex: Int = 0
    /**
     * Counts calls to cycleLog. Only the first 12 calls are passed to the service log.
     */
    var cycleLogs: Int = 0
    var cycleUntil: Long = 0
    var dashFrame: View? = null
    var dashOnStartDone = false
    /**
     * A mileage beep in render stamps both this field and lastObdBeepAt, and so does an OBD beep
     * in renderObd. The two kinds of beep therefore share one 3 s gap and never sound back to
     * back.
     */
    var lastMileageBeepAt: Long = 0
    var lastNoticeAt: Long = 0
    var lastObdBeepAt: Long = 0
    var layoutMenu: PopupWindow? = null
    lateinit var leftNext: ImageButton
    lateinit var leftPlayPause: ImageButton
    lateinit var leftPrev: ImageButton
    var localVolumeAt: Long = 0
    lateinit var map: TileMapView
    lateinit var mapPane: View
    var menuPlay: ImageButton? = null
    lateinit var mileageView: TextView
    lateinit var miniTurn: View
    var mirrorBar: LinearLayout? = null
    var mirrorAsked: Boolean = false
    lateinit var mirrorFab: ImageButton
    var mirrorItemGap: Int = 0
    var mirrorItemSize: Int = 0
    lateinit var mirrorPane: FrameLayout
    /**
     * The phone screen size reported by MirrorPlayer's callback in render. Both stay zero until
     * the first report, and fitMirror does nothing while either one is zero.
     */
    var mirrorPhoneH: Int = 0
    var mirrorPhoneW: Int = 0
    lateinit var mirrorPlay: ImageButton
    var mirrorPlayer: MirrorPlayer? = null
    lateinit var mirrorScroll: LinearLayout
    var mirrorShowing: Boolean = false
    lateinit var mirrorStatus: TextView
    var mirrorSurface: Surface? = null
    /**
     * True when the phone picture is taller than wide. fitMirror sets it, and turnMirror reads it
     * to decide whether to rotate the texture.
     */
    var mirrorTurned: Boolean = false
    lateinit var mirrorView: TextureView
    lateinit var mirrorWeak: TextView
    lateinit var motion: MapMotion
    internal lateinit var music: List<MusicViews>
    lateinit var musicBar: View
    lateinit var musicPane: View
    lateinit var navAction: Button
    lateinit var navBar: View
    lateinit var navReroute: ImageButton
    lateinit var navSecondary: Button
    lateinit var navStop: ImageButton
    lateinit var navText: TextView
    lateinit var navVoice: ImageButton
    /**
     * One-shot flags set by cycleLayout for the next page change. applyLayout reads them into
     * locals and clears them before it animates, so they affect only that one change.
     */
    var nextFadeIn: Boolean = false
    var nextFromCard: Boolean = false
    lateinit var noticeBanner: TextView
    var obdBeside: Boolean = false
    var obdButtonsAt: Long = 0
    var obdDotBlinks: Boolean = false
    var obdHud: Boolean = false
    var obdTileH: Int = 0
    var obdTileW: Int = 0
    /**
     * Set by render when the phone's own sound replaces the music item. showProgress reads it to
     * show the phone label in place of a play clock.
     */
    var phoneSoundShown: Boolean = false
    var phoneSound: JSONObject? = null
    var pinDialog: AlertDialog? = null
    lateinit var pinField: EditText
    /**
     * elapsedRealtime at which the PIN dialog was last used. render opens a new PIN dialog only
     * when more than 4 s have passed since this moment.
     */
    var pinTriedAt: Long = 0
    lateinit var problemText: TextView
    var rerouteAskedAt: Long = 0
    var rerouteNote: String? = null
    var rerouteNoteUntil: Long = 0
    var reroutingNow: Boolean = false
    var seeking: Boolean = false
    /**
     * The last ScreenService.byeCount that render handled. A different count from the service
     * reopens the start clock once.
     */
    var seenBye: Int = 0
    var service: ScreenService? = null
    var showClock: Boolean = false
    var showDash: Boolean = false
    var showObd: Boolean = false
    var showPhotos: Boolean = false
    var shownLayout: String? = null
    lateinit var speedBadge: TextView
    var startClosing: Boolean = false
    lateinit var statusLine: TextView
    var thinBar: Boolean = false
    lateinit var tilesPanel: View
    lateinit var tilesRow: LinearLayout
    lateinit var toggleCards: ImageButton
    lateinit var toolbar: LinearLayout
    lateinit var toolbarLeft: LinearLayout
    lateinit var toolbarMute: ImageButton
    lateinit var toolbarVolume: ImageButton
    /**
     * touchDownAt is the time base for mirror touch points. touchPoints collects them as [x, y,
     * ms] arrays, and mirrorTouchAdd records nothing while it is null.
     */
    var touchDownAt: Long = 0
    var touchHintAt: Long = 0
    var touchPoints: JSONArray? = null
    lateinit var turnBanner: LinearLayout
    lateinit var turnChip: View
    lateinit var turnChipIcon: ImageView
    lateinit var turnChipText: TextView
    lateinit var turnCue: TextView
    lateinit var turnDistance: TextView
    lateinit var turnIcon: ImageView
    lateinit var updateButton: ImageButton
    /**
     * elapsedRealtime of the last voice button tap. For 3 s after it, renderNav keeps the local
     * voiceOn value and ignores the phone's voice flag.
     */
    var voiceTappedAt: Long = 0
    lateinit var volumeBar: SeekBar
    var volumeDragging: Boolean = false
    lateinit var volumePanel: View
    lateinit var volumeText: TextView
    /**
     * The navigating flag from the previous renderNav call. A change from this value re-centres
     * the map once.
     */
    var wasNavigating: Boolean = false
    internal val connection = CarConnection(this)
    val handler = Handler(Looper.getMainLooper())
    val tick = StatusTicker(this)
    var voiceOn: Boolean = true
    /**
     * Runnables that the code here posts and removes on handler. The number given to each
     * CarTaskRunnable and CarActivityLambda picks which task it runs.
     */
    internal val hideTiles = CarTaskRunnable(this, 2)
    /**
     * Created on first use. The object built by TopRowAction is invoked once, and the View it
     * returns is reused from then on.
     */
    val topRow: View by lazy { TopRowAction(this)() }
    internal val hideVolume = CarTaskRunnable(this, 3)
    /**
     * -1 means no route has been fitted yet. renderNav compares service.routeVersion against it
     * and fits each new route version into view only once.
     */
    var shownRouteVersion: Int = -1
    var showMap: Boolean = true
    var showMusic: Boolean = true
    val obdPane by lazy { CarActivityLambda(this, 12)() as View }
    /**
     * Built by dashSections from the OBD and photo flags, for example "true|false". render
     * compares it before and after dashSections and runs applyPanes again only when the set of
     * sections changes.
     */
    var dashKey: String? = ""
    val dashGrid by lazy { CarActivityLambda(this, 6)() as DashGrid }
    val toDash by lazy { CarActivityLambda(this, 26)() as TextView }
    internal val centreOnLayout = CarActivityLayoutListener(this, 3)
    val dashBar by lazy { CarActivityLambda(this, 3)() as View }
    /**
     * One entry per section that applyPanes moved into dashGrid: the view, its child index in
     * content, and its layout params. The list is non-empty exactly while the sections sit in
     * dashGrid, and applyPanes uses the entries to put each section back where it was.
     */
    val dashHomes = ArrayList<Triple<View, Int, ViewGroup.LayoutParams>>()
    val photoShow by lazy { CarActivityLambda(this, 14)() as PhotoShow }
    val clockPane by lazy { CarActivityLambda(this, 2)() as FrameLayout }
    val obdGrid by lazy { CarActivityLambda(this, 10)() as LinearLayout }
    val obdMessage by lazy { CarActivityLambda(this, 11)() as TextView }
    /**
     * Identifies the tile set and the HUD mode last built by renderObd. An empty string forces a
     * full rebuild, which applyPanes uses after layout sizes change.
     */
    var obdTilesKey: String? = ""
    /**
     * These four lists run in parallel: index i in each belongs to the i-th tile from the phone.
     * renderObd clears and refills all four together, and sizeObdTile reads them by the same
     * index.
     */
    val obdValues = ArrayList<TextView>()
    val obdLabels = ArrayList<TextView>()
    val obdUnits = ArrayList<TextView>()
    val obdTiles = ArrayList<View>()
    var cardsShown: Boolean = true
    /**
     * Time zone reported by the phone, set in renderPhone. renderNav formats arrival times in this
     * zone, so they match the phone.
     */
    var phoneZone: TimeZone = TimeZone.getDefault()
    /**
     * -1 until the first state arrives. renderNav only records the first reroute sequence it sees,
     * so a note already on the phone is not shown again on a fresh start.
     */
    var seenRerouteSeq: Int = -1
    /**
     * The volume last shown. While it is -1, before the first state, render never opens the volume
     * panel on its own.
     */
    var shownVolume: Int = -1
    /**
     * Share of the mileage view's parent height that the digits may use. render keeps it between
     * 20 and 70, and sizeMileage reads it.
     */
    var mileageSizePercent: Int = 70
    val mirrorItems = ArrayList<View>()
    internal val foldMirrorBar = CarTaskRunnable(this, 4)
    val fabDrag = FabDragTouchListener(this)
    internal val closeLayoutMenu = CarTaskRunnable(this, 5)
    internal val startDot by lazy { CarActivityLambda(this, 25)() as LinkDot }
    internal val screenDot by lazy { CarActivityLambda(this, 16)() as LinkDot }
    val obdDot by lazy { CarActivityLambda(this, 0)() as ImageView }
    val obdBlink = ObdDotBlinker(this)
    internal val closeStartClock = CarTaskRunnable(this, 6)
    internal val clockFade = CarTaskRunnable(this, 7)
    /**
     * The page the slideshow is on right now. cycleLayout switches it between "dash" and one
     * slide, and returns it to render.
     */
    var cycleShown: String = "dash"
    val gpsNote by lazy { CarActivityLambda(this, 7)() as TextView }

    companion object {
        @JvmStatic
        fun removeOverlay(view: ImageView?, activity: CarActivity) {
            // A null view is ignored. The view is detached and its drawable cleared before the
            // bitmap is recycled, so the view no longer holds the recycled bitmap.
            if (view == null) return
            (view.parent as? ViewGroup)?.removeView(view)
            val bitmap: Bitmap? = (view.drawable as? BitmapDrawable)?.bitmap
            view.setImageDrawable(null)
            bitmap?.recycle()
        }

        @JvmStatic
        fun buildObdTilesText(activity: CarActivity, text: String, color: Int, bold: Boolean): TextView {
            // A single-line, centred TextView without font padding. renderObd uses it for the
            // name, value and unit of each tile.
            val view = TextView(activity)
            view.text = text
            view.setTextColor(color)
            view.gravity = Gravity.CENTER
            view.includeFontPadding = false
            view.maxLines = 1
            if (bold) {
                view.typeface = Typeface.DEFAULT_BOLD
            }
            return view
        }

        @JvmStatic
        fun clock(ms: Long): String {
            // Negative times show as 0:00. Example: 3,725,000 ms is 3725 s, which gives 1 h, 2 min
            // and 5 s, so "1:02:05". 65,000 ms has no hours and gives "1:05". Locale.US keeps the
            // digits ASCII.
            var seconds = ms / 1000
            if (seconds < 0L) {
                seconds = 0L
            }
            val hours = seconds / 3600
            val minutes = seconds % 3600 / 60
            val secs = seconds % 60
            return if (hours > 0L) {
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
            } else {
                String.format(Locale.US, "%d:%02d", minutes, secs)
            }
        }

        // Stores a touch point as fractions of the view size (axes swapped when turned)
        // with its time since touch down.
        @JvmStatic
        @Throws(JSONException::class)
        fun mirrorTouchAdd(
            activity: CarActivity,
            width: Float,
            height: Float,
            turned: Boolean,
            x: Float,
            y: Float,
            time: Long
        ) {
            // When touchPoints is null, the touch is not recorded.
            val points = activity.touchPoints ?: return
            // The array is capped at 120 entries. Once full, the last entry is removed before the
            // new one is appended.
            if (points.length() >= 120) {
                points.remove(points.length() - 1)
            }
            val fracX = (x / width).coerceIn(0.0f, 1.0f)
            val fracY = (y / height).coerceIn(0.0f, 1.0f)
            // Example: an 800 by 400 view touched at (200, 100) gives 0.25 and 0.25. Unturned, the
            // point is (0.25, 0.25). Turned, x becomes 1 - 0.25 = 0.75 and y takes 0.25 from the x
            // fraction, which matches the quarter-turn of the picture.
            val pointX = if (turned) 1.0f - fracY else fracX
            val pointY = if (!turned) fracY else fracX
            // Each entry is [x fraction, y fraction, milliseconds since touchDownAt].
            points.put(JSONArray().put(pointX.toDouble()).put(pointY.toDouble()).put(time - activity.touchDownAt))
        }

        @JvmStatic
        fun obdConnected(state: JSONObject?): Boolean {
            // Needs both adapter=true and a status of exactly "connected". A status such as
            // "connected, waiting…" counts as not connected. A null state or a missing "obd"
            // object gives false.
            val obd = state?.optJSONObject("obd") ?: return false
            return obd.optBoolean("adapter") && obd.optString("status") == "connected"
        }

        @JvmStatic
        fun setTextIfChanged(view: TextView, text: CharSequence) {
            // Compares plain strings only. Callers that change only spans therefore also change a
            // character to force the update, such as the "L" or "l" under the GPS icon in
            // renderPhone.
            if (view.text.toString() != text.toString()) {
                view.text = text
            }
        }

        @JvmStatic
        fun labelClockButtons(
            name: TextView,
            clock: ClockView,
            play: TextView,
            hud: TextView,
            white: TextView,
            smooth: TextView,
            activity: CarActivity
        ) {
            // The design name is looked up in ClockView.NAMES by clock.design. The HUD label takes
            // one of two fixed colours from clock.hud.
            name.text = "\u25f7 " + ClockView.NAMES[clock.design]
            play.text = if (clock.playing) "\u23f8" else "\u25b6"
            hud.setTextColor(if (clock.hud) -16718432 else -3355444)
            white.text = if (clock.white) "White" else "Colour"
            smooth.text = if (clock.smooth) "Smooth" else "Tick"
            // The White and Smooth buttons are made visible every time the labels are set.
            val ids = intArrayOf(R.id.clockWhite, R.id.clockSmooth)
            for (id in ids) {
                activity.findViewById<View>(id).visibility = View.VISIBLE
            }
        }

        @JvmStatic
        fun mirrorBarButton(
            activity: CarActivity,
            density: Float,
            icon: Int,
            accent: Boolean,
            press: () -> Unit
        ): ImageButton {
            val button = ImageButton(activity)
            button.setImageResource(icon)
            // Accent buttons get round_accent and the others get round_button. The caller can
            // still replace the background, as setUp does for mirrorFab.
            button.setBackgroundResource(if (accent) R.drawable.round_accent else R.drawable.round_button)
            button.scaleType = ImageView.ScaleType.CENTER_INSIDE
            val pad = (14 * density).toInt()
            button.setPadding(pad, pad, pad, pad)
            button.elevation = 6 * density
            button.setOnClickListener { press() }
            return button
        }

        // Left, top, right and bottom of a shown view relative to the origin, or null.
        @JvmStatic
        fun edgesIn(view: View, origin: IntArray): IntArray? {
            // Returns null for a hidden view or one with zero width. Example: a view at window
            // position (300, 120) with size 100 by 50, against an origin of (100, 20), gives [200,
            // 100, 300, 150].
            if (view.isShown && view.width != 0) {
                val location = IntArray(2)
                view.getLocationInWindow(location)
                val left = location[0] - origin[0]
                val top = location[1] - origin[1]
                return intArrayOf(left, top, view.width + left, view.height + top)
            }
            return null
        }

        @JvmStatic
        fun roundButton(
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
            // The tint colours the round background, not the icon.
            button.backgroundTintList = ColorStateList.valueOf(tint)
            button.scaleType = ImageView.ScaleType.FIT_CENTER
            val pad = (14 * density).toInt()
            button.setPadding(pad, pad, pad, pad)
            button.contentDescription = describe
            button.setOnClickListener { press(button) }
            return button
        }

        @JvmStatic
        fun transitionSettle(view: View): Tween {
            // Builds a tween that brings alpha, scale and translation back to rest over 450 ms,
            // slowing down at the end. It does not start it; transition sets the start values and
            // then calls start().
            val tween = tween(view)
            tween.alpha(1.0f)
            tween.scaleX(1.0f)
            tween.scaleY(1.0f)
            tween.translationX(0.0f)
            tween.translationY(0.0f)
            tween.setDuration(450L)
            tween.interpolator = DecelerateInterpolator()
            tween.end = null
            return tween
        }
    }

    fun showHud(hud: TextView) {
        // The HUD label uses the same two colours as the clock's HUD label. With obdHud set,
        // scaleX = -1 flips the tile grid horizontally.
        hud.setTextColor(if (obdHud) -16718432 else -3355444)
        obdPane.setBackgroundColor(-16777216)
        obdGrid.scaleX = if (obdHud) -1.0f else 1.0f
    }

    fun removeOverlay(view: ImageView?) = removeOverlay(view, this)

    fun roundButton(density: Float, icon: Int, tint: Int, describe: String, press: (ImageButton) -> Unit) =
        roundButton(this, density, icon, tint, describe, press)

    /**
     * Runs action once the view has laid out. A pre-draw listener and a fallback posted 400 ms
     * later both receive the same RunOnce object wrapping action, and requestLayout makes sure a
     * layout pass happens.
     */
    fun afterLayout(view: View, action: () -> Unit) {
        val second = Ref.BooleanRef()
        val done = RunOnce(second, action)
        val left = Ref.IntRef()
        view.viewTreeObserver.addOnPreDrawListener(AfterLayoutPreDraw(left, view, done))
        view.requestLayout()
        handler.postDelayed(AfterLayoutFallback(done, view, 18, false), 400L)
    }

    fun applyCards() {
        // With the cards hidden, the nav bar and turn banner go away, and the renderer's
        // visibleArea is cleared. render() then redraws everything from the current state.
        toggleCards.alpha = if (cardsShown) 1.0f else 0.4f
        navBar.visibility = if (cardsShown) View.VISIBLE else View.GONE
        if (!cardsShown) {
            turnBanner.visibility = View.GONE
            map.renderer.visibleArea = null
            map.invalidate()
        }
        render()
    }

    fun applyLayout(layout: String) {
        if (layout == shownLayout) return
        // first is true only on the first layout ever applied. That layout, and any switch to
        // "mirror", changes the panes without animation.
        val first = shownLayout == null
        val previous = shownLayout ?: ""
        shownLayout = layout
        showDash = layout == "dash"
        showObd = layout == "obd"
        showClock = layout == "clock"
        showPhotos = layout == "photos"
        showMap = layout != "music" && !showObd && !showClock && !showPhotos
        showMusic = layout != "map" && !showObd && !showClock && !showPhotos
        if (showDash) dashSections()
        // Also true while sections are still in dashGrid from the dashboard, so leaving the
        // dashboard animates the whole root and not only content.
        val onDash = showDash || dashHomes.isNotEmpty()
        val root = content.parent as View
        // A grow-from-card animation needs the card's rectangle, taken before applyPanes moves the
        // panes. dashCardFor gives null unless the sections sit in dashGrid.
        val card = if (nextFromCard) dashCardFor(layout) else null
        val nextFadeIn = nextFadeIn
        this.nextFromCard = false
        this.nextFadeIn = false
        val animate = !first && layout != "mirror"
        if (animate) {
            // From a dashboard card tap: the new page grows out of the tapped card.
            if (card != null && root.width > 0 && root.height > 0) {
                root.cancelTween()
                root.alpha = 1f; root.scaleX = 1f; root.scaleY = 1f
                root.translationX = 0f; root.translationY = 0f
                // cap is how many milliseconds the snapshot took. It is handed on to the start
                // action together with the snapshot.
                val t0 = SystemClock.uptimeMillis()
                val snap = snapshotOver(root)
                val cap = SystemClock.uptimeMillis() - t0
                // The panes change while the snapshot still covers the old page.
                applyPanes()
                // Runs after the new panes are laid out, so root's size here belongs to the new
                // page.
                // Grow the new page out of the card over the snapshot of the old one, then drop both
                afterLayout(root, ApplyLayoutStart(snap, this, root, card, layout, cap))
            } else if (nextFadeIn && first.not() && root.width > 0 && root.height > 0) {
                // A still snapshot of the page hides the layout underneath, then fades away to
                // reveal it.
                root.cancelTween()
                root.alpha = 1f; root.scaleX = 1f; root.scaleY = 1f
                root.translationX = 0f; root.translationY = 0f
                val t0 = SystemClock.uptimeMillis()
                val snap = snapshotOver(root)
                val cap = SystemClock.uptimeMillis() - t0
                if (snap == null) root.alpha = 0f // couldn't cover it — bring the page in instead
                applyPanes()
                // The snapshot shrinks back onto the card it came from, or fades away.
                afterLayout(root, ApplyLayoutBack(this, previous, snap, root, cap))
            } else if (nextFadeIn) {
                // Fade the page in, no zoom.
                root.cancelTween()
                // Without a usable root size, the page simply fades in over 600 ms.
                applyPanes()
                root.scaleX = 1f; root.scaleY = 1f; root.translationX = 0f; root.translationY = 0f
                root.alpha = 0f
                root.tween().apply { alpha(1f); setDuration(600L); end = null; start() }
            } else {
                // Any other change picks a random transition. The whole root moves when dashboard
                // sections are involved, otherwise only content.
                val from = if (onDash) root else content
                transition(from) { applyPanes() }
            }
        } else {
            applyPanes()
        }
    }

    fun applyPanes() {
        // Sections join the dashboard only on Dash and go back to their places in content when
        // the layout leaves it.
        if (showDash && dashHomes.isEmpty()) {
            // All indices and params are recorded before anything is removed, so each index is the
            // section's original place in content. Sections already outside content are left out.
            listOf(musicPane, findViewById<View>(R.id.photosPane), mapPane, obdPane, clockPane)
                .filter { it.parent === content }
                .forEach { v -> dashHomes += Triple(v, content.indexOfChild(v), v.layoutParams) }
            dashHomes.forEach { (v, _, _) ->
                content.removeView(v)
                // Each section fills its dashGrid cell with MATCH_PARENT in both directions.
                dashGrid.addView(v, ViewGroup.LayoutParams(-1, -1))
            }
            content.visibility = View.GONE
            dashGrid.visibility = View.VISIBLE
            obdTilesKey = "" // force a fresh, correctly-sized layout pass
            obdGrid.post { renderObd(true) }
            // Hide the dashboard frame while the start clock is showing
            dashGrid.frame.visibility = if (findViewById<View>(R.id.startClock).visibility == View.VISIBLE) View.INVISIBLE
                                        else View.VISIBLE
        } else if (!showDash && dashHomes.isNotEmpty()) {
            dashHomes.forEach { (v, _, _) -> dashGrid.removeView(v) }
            // Re-adding in ascending order of the old index restores the original order. Example:
            // sections saved at 1 and 3 go back at 1, then at 3. coerceAtMost keeps an index
            // beyond the current child count from throwing.
            for ((v, index, params) in dashHomes.sortedBy { it.second }) {
                val at = index.coerceAtMost(content.childCount)
                content.addView(v, at, params) // leave the dashboard: back to normal places
            }
            dashHomes.clear()
            dashGrid.visibility = View.GONE
            dashGrid.frame.visibility = View.GONE
            content.visibility = View.VISIBLE
            obdTilesKey = "" // force a fresh, correctly-sized layout pass
            obdGrid.post { renderObd(true) }
        }
        // Thin top bar for Dash, photos, OBD and the music-only layout.
        thinBar = showDash || showPhotos || showObd || (showMusic && !showMap)
        val dp = resources.displayMetrics.density
        // At density 2, the music pane leaves 56 px under the thin bar, or 168 px under the full
        // top bar and on Dash.
        val topGap = ((if (thinBar && !showDash) 28 else 84) * dp).toInt() // under top bar
        if (musicPane.paddingTop != topGap) musicPane.setPadding(
            musicPane.paddingLeft, topGap, musicPane.paddingRight, musicPane.paddingBottom
        )
        // The OBD bar and its controls are hidden on Dash
        listOf(
            findViewById<View>(R.id.obdPrev).parent as View,
            findViewById<View>(R.id.obdToBoth).parent as View,
            findViewById<View>(R.id.obdStatus),
            findViewById<View>(R.id.obdHud),
        ).forEach { it.visibility = if (showDash) View.GONE else View.VISIBLE }
        // Leave room under the full top bar only when it is shown.
        obdPane.setPadding((6 * dp).toInt(), ((if (showDash || thinBar) 6 else 78) * dp).toInt(),
            (6 * dp).toInt(), (6 * dp).toInt())
        // On Dash the tiles fill the whole pane; elsewhere they keep start and bottom margins.
        (obdGrid.layoutParams as FrameLayout.LayoutParams).let {
            val bl = if (showDash) 0 else (84 * dp).toInt()
            val bb = if (showDash) 0 else (44 * dp).toInt()
            // Margins are written only when they change. Each change also clears obdTilesKey, so
            // the tiles are rebuilt to the new size.
            if (it.marginStart != bl || it.bottomMargin != bb) {
                it.marginStart = bl; it.leftMargin = bl; it.bottomMargin = bb
                obdGrid.layoutParams = it; obdTilesKey = ""
            }
        }
        mapPane.visibility = if (showMap) View.VISIBLE else View.GONE
        obdPane.visibility = if (showObd) View.VISIBLE else View.GONE
        clockPane.visibility = if (showClock) View.VISIBLE else View.GONE
        findViewById<View>(R.id.photosPane).visibility = if (showPhotos) View.VISIBLE else View.GONE

        // Leaving the photos layout stops the show. Entering it starts the show once, and next()
        // is called only when there are photos.
        photoShow.apply { if (showPhotos) { if (!running) { running = true; if (count > 0) next() } } else { stop() } }
        // On the clock layout the top row dims and moves over to the right.
        run {
            val onClock = showClock && !showDash
            topRow.alpha = if (onClock) 0.35f else 1f
            topRow.removeOnLayoutChangeListener(centreOnLayout)  // never added twice
            topRow.addOnLayoutChangeListener(centreOnLayout)
            // The thin bar is inserted once, at topRow's index in the root, so it sits under
            // topRow in drawing order. If topRow is not in the root, index 0 is used.
            if (thinBar && dashBar.parent == null) (content.parent as ViewGroup).let {
                val i = it.indexOfChild(topRow)
                it.addView(dashBar, if (i < 0) 0 else i,
                    FrameLayout.LayoutParams(-1, (44 * resources.displayMetrics.density).toInt(), Gravity.TOP))
            }
            dashBar.visibility = if (thinBar) View.VISIBLE else View.GONE
            dashBar.setBackgroundColor(when {
                showDash -> 0xFF0B0F12.toInt()
                showObd || showPhotos -> 0xFF000000.toInt()
                else -> getColor(R.color.panel)
            })
            centreTopRow()
            val topPad = if (thinBar && !showDash) (44 * resources.displayMetrics.density).toInt() else 0
            if (content.paddingTop != topPad) content.setPadding(content.paddingLeft, topPad, content.paddingRight, content.paddingBottom)
            topRow.pivotX = topRow.width / 2f; topRow.pivotY = 0f
            // On the thin bar, topRow is drawn at 62% from its top centre, so it fits the 44 dp
            // bar.
            topRow.scaleX = if (thinBar) 0.62f else 1f
            topRow.scaleY = if (thinBar) 0.62f else 1f
            (topRow.layoutParams as FrameLayout.LayoutParams).let {
                val d = resources.displayMetrics.density
                val gr = if (!thinBar && onClock) Gravity.END or Gravity.TOP else Gravity.TOP or Gravity.CENTER_HORIZONTAL
                val mr = if (onClock) (110 * d).toInt() else 0  // inset from the right edge
                val ml = 0  // scale pivots from center — no skew
                if (it.gravity != gr || it.rightMargin != mr || it.leftMargin != ml) {
                    // The layout params are written back only when gravity or a margin changes,
                    // which avoids an extra layout pass on every render.
                    it.gravity = gr; it.rightMargin = mr; it.leftMargin = ml; topRow.layoutParams = it
                }
            }
        }

        // The ClockView is built the first time the clock layout shows. Its design, HUD, colour,
        // smooth and playing settings are read from the "link" preferences. Later visits only
        // refresh the button fade.
        if (showClock) {
            if (clockView != null) fadeClockButtons()
            else {
                val persist = getSharedPreferences("link", MODE_PRIVATE)
                val clock = ClockView(this).apply {
                    design = persist.getInt("clockDesign", 0)
                    hud = persist.getBoolean("clockHud", false)
                    white = persist.getBoolean("clockWhite", false)
                    smooth = persist.getBoolean("clockSmooth", false)
                    scaleX = if (hud) -1f else 1f
                    setOnClickListener { clockButtonsAt = SystemClock.elapsedRealtime(); fadeClockButtons() }
                }
                clockView = clock
                clock.apply {
                    onDesignTurned = { persist.edit().putInt("clockDesign", design).apply() }
                    clockPane.addView(this, 0, FrameLayout.LayoutParams(-1, -1))
                    val style = this@CarActivity.findViewById<TextView>(R.id.clockDesign)
                    val hud = this@CarActivity.findViewById<TextView>(R.id.clockHud)
                    val play = this@CarActivity.findViewById<TextView>(R.id.clockPlay)
                    val white = this@CarActivity.findViewById<TextView>(R.id.clockWhite)
                    val smooth = this@CarActivity.findViewById<TextView>(R.id.clockSmooth)
                    playing = persist.getBoolean("clockPlaying", false)
                    // The index tells ClockButtonListener which button it serves, in the order
                    // white, smooth, design, play, hud.
                    for ((i, b) in listOf(white, smooth, style, play, hud).withIndex())
                        b.setOnClickListener(ClockButtonListener(this, persist, this@CarActivity, style, play, hud, white, smooth, i))
                    labelClockButtons(style, this, play, hud, white, smooth, this@CarActivity)
                    clockButtonsAt = SystemClock.elapsedRealtime()
                    fadeClockButtons()
                }
            }
        }
        // The music bar shows only on map layouts that also show music, such as "both", and never
        // on Dash.
        musicBar.visibility = if (showMap && showMusic && !showDash) View.VISIBLE else View.GONE
        // Example: on "both", showMap is true and the pane hides, because the bar shows instead.
        // On "music", showMap is false and the pane shows. On Dash, showDash makes the first part
        // false and showMusic keeps the pane visible.
        musicPane.visibility = if (showMap && !showDash || !showMusic) View.GONE else View.VISIBLE
        // The left transport buttons appear only when no music views are shown.
        val transport = if (showMusic) View.GONE else View.VISIBLE
        leftPlayPause.visibility = transport; leftPrev.visibility = transport; leftNext.visibility = transport
        findViewById<View>(R.id.zoomIn).visibility = if (showMap && !showDash) View.VISIBLE else View.GONE
        findViewById<View>(R.id.zoomOut).visibility = if (showMap && !showDash) View.VISIBLE else View.GONE
        // Size the toolbars once the map has a height
        if (mapPane.height > 0) sizeToolbars(mapPane.height)
        findViewById<View>(R.id.toggleMusic).alpha = if (showMusic) 1f else 0.4f
        // Each music view's map button is dimmed when the map is not shown.
        for (views in music) views.map.alpha = if (showMap) 1f else 0.4f
    }

    // On the thin bar, lines the top row up over the centre of the status line.
    fun centreTopRow() {
        // The pivot is reset first, so the thin-bar scale stays centred even when the method
        // returns early.
        if (topRow.width > 0) topRow.pivotX = topRow.width / 2f
        if (!thinBar) { topRow.translationX = 0f; return }
        val status = findViewById<View>(R.id.statusLine)
        if (status.visibility != View.VISIBLE) { topRow.translationX = 0f; return }
        if (topRow.width == 0 || status.width == 0) {
            // If either view has not been measured yet, the method posts itself and tries again
            // after layout.
            topRow.post { centreTopRow() }; return
        }
        val statusCenter = status.left + status.width / 2f
        val ideal = statusCenter - topRow.width / 2f
        // Example: a status line at left 100 with width 400 has its centre at 300. A top row 200
        // wide gives ideal = 200, and at scaleX 0.62 the translation is -124 px.
        topRow.translationX = topRow.scaleX * -ideal
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // A successful setUp returns at once. Any Throwable, not only an Exception, switches the
        // activity to the crash screen.
        try { setUp(); return } catch (t: Throwable) {
            broken = true
            CrashGuard.record(this, "CarActivity.onCreate", t)
            val tv = TextView(this).apply {
                typeface = Typeface.MONOSPACE
                textSize = 15f
                setTextIsSelectable(true)
                setPadding(32, 32, 32, 32)
                // The saved crash.txt is preferred. A missing or unreadable file falls back to the
                // description CrashGuard builds for this throwable.
                text = try {
                    File(filesDir, "crash.txt").takeIf { it.exists() }
                        ?.readText()
                } catch (e: Exception) {
                    null
                } ?: CrashGuard.describe(this@CarActivity, "CarActivity.onCreate", t)
            }
            // The text is selectable inside a ScrollView, so a long trace can be read and copied
            // on the car screen.
            setContentView(ScrollView(this).apply { addView(tv) })
        }
    }

    override fun onRequestPermissionsResult(
        code: Int, perms: Array<out String>, results: IntArray,
    ) {
        super.onRequestPermissionsResult(code, perms, results)
        // Request code 7 matches the location request in setUp. Car GPS is started whatever the
        // results are.
        if (code == 7) service?.startCarGps()
    }

    // If you press back, it will return to home. In order not to break car GPS, etc.
    override fun onBackPressed() { moveTaskToBack(true) }

    override fun onDestroy() {
        // After a failed setUp, the activity is torn down without touching the player, the
        // listeners or the binding.
        if (broken) { super.onDestroy(); return }
        mirrorPlayer?.stop()
        service?.listeners?.remove(this)
        // Unbinds the connection bound in setUp. After the listener removal, no further render
        // calls come from the service.
        unbindService(connection)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        if (broken) return
        // The ticker runs only between onStart and onStop, which removes it again.
        handler.post(tick)
        render()                    // Draw now instead of waiting for the first tick.
    }

    override fun onStop() {
        handler.removeCallbacks(tick)
        super.onStop()
    }

    // Saves the typed PIN and address, then makes the service reconnect.
    fun connectByHand() {
        val s = service ?: return
        // Both fields are saved trimmed, before baseUrl is cleared and the poke is offered, so the
        // reconnect finds the new PIN and address.
        s.link.prefs.edit().putString("pin", pinField.text.toString().trim()).apply()
        s.link.prefs.edit().putString("manual", address.text.toString().trim()).apply()
        getSystemService(InputMethodManager::class.java)
            .hideSoftInputFromWindow(address.windowToken, 0)
        s.link.baseUrl = null
        s.poke.offer(Unit)
    }

    // The picked layout is sent to the phone. "mirror" is not applied locally.
    fun pickLayout(s: String) {
        // Clearing bothSince keeps render from holding the screen on "both" over this choice.
        // After the phone answers, render runs again.
        bothSince = null
        if (s != "mirror") applyLayout(s)
        service?.send("/layout", JSONObject().put("layout", s)) { _, _ -> render() }
    }

    // --- Slide show ---------------------------------------------------------

    /** Slideshow. It runs on the car's real time, so it advances whether connected or not. */
    fun cycleLayout(s: JSONObject): String {
        // "obd" only while connected, "photos" only when there are photos.
        val order = listOfNotNull(
            "both", "music", if (obdConnected(s)) "obd" else null, "clock",
            "photos".takeIf { (s.optJSONObject("photos")?.optInt("count", 0) ?: 0) > 0 },
        )
        val now = SystemClock.elapsedRealtime()
        // The interval comes from the state, 10 s by default and at least 3 s. Example:
        // cycleInterval 2 becomes 3000 ms.
        val stay = (s.optInt("cycleInterval", 10).coerceAtLeast(3)) * 1000L
        val BACK = 3000L
        // Example with OBD connected and photos present, giving the order both, music, obd, clock,
        // photos: the dashboard shows for 3 s, then "both" for the interval, then the dashboard
        // for 3 s, then "music", and so on. The list always holds at least three entries, and the
        // double modulo keeps the index non-negative.
        if (cycleAt == 0L) {
            // Start on the dashboard, then move to the first slide.
            cycleAt = now; cycleIndex = -1; cycleShown = "dash"; cycleUntil = now + BACK
        } else if (now >= cycleUntil) {
            if (cycleShown == "dash") {
                cycleIndex++; cycleShown = order[((cycleIndex % order.size) + order.size) % order.size]
                cycleUntil = now + stay; nextFromCard = true
            } else {
                cycleShown = "dash"; cycleUntil = now + BACK; nextFadeIn = true
            }
        }
        return cycleShown
    }

    /** Where the card of the given section is currently drawn in the dashboard
     *  coordinates, or null if it isn't shown there. */
    fun dashCardFor(sec: String): RectF? {
        // Null when the sections are not on the dashboard, or the section is unknown, hidden or
        // outside dashGrid.
        if (dashHomes.isEmpty()) return null
        val v: View = when (sec) {
            "photos" -> findViewById<View>(R.id.photosPane)
            "music" -> musicPane
            "clock" -> clockPane
            "map", "both" -> mapPane
            "obd" -> obdPane
            else -> return null
        }
        if (v.parent !== dashGrid || v.visibility != View.VISIBLE) return null
        val x = dashGrid.left.toFloat() + v.left
        val y = dashGrid.top.toFloat() + v.top
        // Offset by dashGrid's position. Width and height include the card's current scale, so a
        // card scaled to 0.9 gives a rectangle 90% of its laid-out size.
        return RectF(x, y, x + v.width * v.scaleX, y + v.height * v.scaleY)
    }
    fun cycleLog(s: String) {
        // The post-increment logs calls 0 through 11, so at most 12 slideshow messages reach the
        // service log.
        if (cycleLogs++ < 12) service?.log("info", "layout slideshow: $s")
    }

    // Decides which sections the dashboard shows.
    fun dashSections() {
        // The dashboard always holds map, music and clock. OBD needs a connected adapter, and
        // photos need a non-zero count. A null state gives neither.
        val state = service?.state
        showMap = true
        showMusic = true
        showClock = true
        showObd = obdConnected(state)
        showPhotos = (state?.optJSONObject("photos")?.optInt("count", 0) ?: 0) > 0
        dashKey = "$showObd|$showPhotos"
    }

    fun fadeClockButtons() {
        val cv = clockView ?: return
        // Buttons are fully shown for 6 s after the last tap, at 0.6 in HUD mode, and at 0.25
        // afterwards. The recheck is posted at 6.1 s, so by then the window has surely passed and
        // the buttons dim.
        val fresh = SystemClock.elapsedRealtime() - clockButtonsAt < 6000L
        val a = if (!fresh) 0.25f else if (cv.hud) 0.6f else 1f
        for (id in intArrayOf(R.id.clockDesign, R.id.clockPlay, R.id.clockHud, R.id.clockWhite, R.id.clockSmooth)) {
            findViewById<View>(id).alpha = a
        }
        handler.removeCallbacks(clockFade)
        if (fresh) handler.postDelayed(clockFade, 6100L)
    }

    fun fadeObdButtons() {
        // The same 6 s window and the same alphas as the clock buttons, timed from obdButtonsAt.
        // Alpha is written only when it changes.
        val a = if (SystemClock.elapsedRealtime() - obdButtonsAt < 6000L) {
            if (obdHud) 0.6f else 1f
        } else {
            0.25f
        }
        for (id in intArrayOf(R.id.obdStatus, R.id.obdHud)) {
            val v = findViewById<View?>(id)
            if (v != null && v.alpha != a) v.alpha = a
        }
    }

    // Scales the mirrored phone screen to the pane's width; a portrait phone is shown turned.
    fun fitMirror() {
        val w = mirrorPane.width
        val h = mirrorPane.height
        if (w == 0 || h == 0 || mirrorPhoneW == 0 || mirrorPhoneH == 0) return
        // Example: a pane 1200 wide and a phone at 1080 by 2400 is turned. side is 2400, scale is
        // 0.5, and the view becomes 1200 by 540 before turnMirror rotates the picture into it.
        val turned = mirrorPhoneH > mirrorPhoneW
        mirrorTurned = turned
        val side = (if (turned) mirrorPhoneH else mirrorPhoneW).toFloat()
        val scale = w / side
        val vw = (side * scale).toInt()
        val vh = ((if (!turned) mirrorPhoneH else mirrorPhoneW) * scale).toInt()
        val lp = mirrorView.layoutParams as FrameLayout.LayoutParams
        if (lp.width != vw || lp.height != vh) {
            lp.width = vw
            lp.height = vh
            lp.gravity = Gravity.CENTER
            mirrorView.layoutParams = lp
        }
        turnMirror(vw, vh)
    }

    fun keepVolumeShown() {
        // Each call restarts the 4 s countdown, so the panel stays while the driver keeps
        // adjusting.
        handler.removeCallbacks(hideVolume)
        handler.postDelayed(hideVolume, 4000L)
    }

    // Keeps the floating button inside the mirror pane.
    fun moveMirrorFab(x: Int, y: Int) {
        val size = mirrorItemSize
        val lp = mirrorFab.layoutParams as FrameLayout.LayoutParams
        // Example: with a 128 px button in a 1000 by 600 pane, x = 950 is clamped to 872 and y =
        // -20 to 0. A pane smaller than the button clamps to 0.
        val left = x.coerceIn(0, (mirrorPane.width - size).coerceAtLeast(0))
        val top = y.coerceIn(0, (mirrorPane.height - size).coerceAtLeast(0))
        if (lp.leftMargin != left || lp.topMargin != top) {
            lp.leftMargin = left
            lp.topMargin = top
            mirrorFab.layoutParams = lp
        }
    }

    fun nudgeVolume(step: Int) {
        val s = service ?: return
        // The timestamp tells render that this change was made here, so the volume panel is not
        // opened again as a change from elsewhere. Example: 98 plus a step of 5 is clamped to 100.
        localVolumeAt = SystemClock.elapsedRealtime()
        val v = (s.currentVolume + step).coerceIn(0, 100)
        s.setVolume(v, true)
        volumeBar.progress = v
        volumeText.text = getString(R.string.percent, v)
        keepVolumeShown()
    }

    // Follows the car again; zooms closer while navigating.
    fun recenter(redraw: Boolean = true) {
        following = true
        val navigating = service?.state?.optJSONObject("nav")?.optBoolean("navigating") == true
        // Zoom 17 while navigating, otherwise 15. The centre jumps to the renderer's location only
        // when it has one.
        map.renderer.zoom = if (navigating) 17 else 15
        val here = map.renderer.location
        if (here != null) map.renderer.center = here
        if (redraw) map.invalidate()
    }

    override fun render() {
        val s = service
        // finish() returns Unit, so this both closes the activity and ends render.
        if (s?.quitting == true) return finish()  // the notification's Stop (CarQuit)
        // A new bye from the service brings the start clock back unless it is already up.
        if (s != null) {
            val bye = s.byeCount
            if (bye != seenBye) {
                seenBye = bye
                if (findViewById<View>(R.id.startClock).visibility != View.VISIBLE) {
                    // The start clock comes back in its fuller, non-minimal form.
                    showStartClock(false)
                }
            }
        }
        val connected = s?.connected == true
        showStartDot(connected)
        // The second the phone drops, clear the dots off the screen.
        if (!connected) {
            screenDot.hide()
            showObdDot(false, null)
        }
        // The connect panel hides while connected or while the start clock is up.
        val busy = connected || (findViewById<View>(R.id.startClock).visibility == View.VISIBLE && !startClosing)
        val panelVisibility = if (busy) View.GONE else View.VISIBLE
        if (connectPanel.visibility != panelVisibility) {
            // Animate the change only once a layout is shown and the start clock is gone.
            if (shownLayout != null && findViewById<View>(R.id.startClock).visibility != View.VISIBLE && !startClosing) {
                transition(content.parent as View, RenderPanelAction(this, panelVisibility))
            } else {
                connectPanel.visibility = panelVisibility
            }
        }
        updateButton.visibility = if (s != null && s.updateVersion > 0) View.VISIBLE else View.GONE
        // Why it is not connected.
        val problem = s?.lastProblem
        // The problem text shows only while disconnected and only when it is not blank.
        problemText.visibility = if (!problem.isNullOrBlank() && !connected) View.VISIBLE else View.GONE
        setTextIfChanged(problemText, problem ?: "")
        // The phone wants a PIN: ask for it with the number keys up, at most every four seconds.
        if (s != null && problem?.contains("PIN", ignoreCase = true) == true
            && pinDialog == null && SystemClock.elapsedRealtime() - pinTriedAt > 4000) {
            val box = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                setText(s.link.pin)
                textSize = 28f
                gravity = android.view.Gravity.CENTER
            }
            pinDialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.pin_title)
                .setMessage(R.string.pin_message)
                .setView(box)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { d, which ->
                    PinSaveClickListener(s, box, this).onClick(d, which)
                    // After the PIN is saved, a toast tells the driver a new try is under way.
                    t(R.string.pin_retry)
                }
                .setNegativeButton(android.R.string.cancel, PinCooldownClickListener(this))
                .setOnDismissListener(PinDialogDismissListener(this))
                .show()
            box.requestFocus()
        }
        if (s == null) return
        // Nothing past this point runs without a service and a state.
        val state = s.state ?: return
        val chosen = state.optString("layout", "both")
        // While bothSince holds the first layout seen, the screen stays on "both";
        // any other layout from the phone ends that.
        if (bothSince == "") bothSince = chosen
        val sinceBoth = bothSince
        if (sinceBoth != null && chosen != sinceBoth) bothSince = null
        var shown = if (bothSince == null) chosen else "both"
        // A layout of "cycle" is swapped for the current slideshow page. Any other layout resets
        // cycleAt, so a later cycle starts over.
        if (shown == "cycle") shown = cycleLayout(state) else cycleAt = 0L
        applyLayout(shown)
        // A way back to Dash on the other layouts, unless the phone is cycling them.
        val offered = s.connected && shownLayout != null
            && shownLayout != "dash" && chosen != "cycle"
        toDash.visibility = if (offered) View.VISIBLE else View.GONE
        (toDash.layoutParams as FrameLayout.LayoutParams).apply {
            val right = ((if (thinBar) 6 else 70) * resources.displayMetrics.density).toInt()
            val top = ((if (thinBar) 5 else 4) * resources.displayMetrics.density).toInt()
            // Only a change in rightMargin triggers a write. The top margin is updated in the same
            // write.
            if (rightMargin != right) {
                rightMargin = right
                topMargin = top
                toDash.layoutParams = this
            }
        }
        // lower lists the layouts that show the screen and OBD dots. carLayout excludes Dash,
        // photos, OBD and music, so in practice the dots show only on the clock layout.
        val lower = shownLayout in listOf("obd", "clock", "music", "photos", "dash")
        if (showDash) {
            val before = dashKey
            dashSections()
            // A new set of dash sections needs the panes laid out again.
            if (dashKey != before) applyPanes()
        }
        // Once connected, start the cycle a single time.
        if (s.connected && !dashOnStartDone) {
            dashOnStartDone = true
            pickLayout("cycle")
        }
        val carLayout = shownLayout in listOf("dash", "photos", "obd", "music")
        if (lower && s.connected && !carLayout) screenDot.show(!s.weakLink) else screenDot.hide()
        showObdDot(s.connected && lower && !carLayout, state.optJSONObject("obd"))
        // The mirror layout shows the phone's own screen.
        val mirror = shownLayout == "mirror"
        val wantMirror = state.optBoolean("mirror")
        // These changes run only when the mirror layout starts or stops, not on every render.
        if (mirror != mirrorShowing) {
            mirrorShowing = mirror
            mirrorPane.visibility = if (mirror) View.VISIBLE else View.GONE
            if (mirror) {
                transition(mirrorPane) {}
            } else if (shownLayout != null) {
                transition(content) {}
            }
            // While mirroring, the phone's picture may reach into the display cutout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes = window.attributes.also {
                  it.layoutInDisplayCutoutMode = if (mirror) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
               }
            }
            content.visibility = if (mirror) View.INVISIBLE else View.VISIBLE
            if (!mirror && mirrorBar != null) showMirrorBar(false)
            findViewById<View>(R.id.mirrorSwitch).visibility = if (mirror) View.GONE else View.VISIBLE
            if (mirror) { mirrorStatus.text = getString(R.string.mirror_waiting); mirrorStatus.visibility = View.VISIBLE }
        }
        // The player is created the first time the mirror layout shows. Its callback moves onto
        // the UI thread before touching views, then fits the view to the phone's screen size.
        if (mirror && mirrorPlayer == null) mirrorPlayer = MirrorPlayer(
            this, s.link, ShowMirrorStatus(this, s),
            { on, w, h ->
                runOnUiThread {
                    if (on) {
                        mirrorPhoneW = w
                        mirrorPhoneH = h
                        mirrorStatus.visibility = View.GONE
                        fitMirror()
                    } else {
                        mirrorStatus.text = getString(R.string.mirror_waiting)
                        mirrorStatus.visibility = View.VISIBLE
                    }
                }
            }
        )
        if (mirror && !wantMirror) { mirrorStatus.text = getString(R.string.mirror_waiting); mirrorStatus.visibility = View.VISIBLE }
        // Mirroring runs only when the mirror layout shows, the phone wants mirroring and the link
        // is up; every other case passes false.
        // The phone is asked for its screen at this screen's size when mirroring starts, and told
        // to stop when it ends.
        val wanted = mirror && wantMirror && s.connected
        if (wanted != mirrorAsked) {
            mirrorAsked = wanted
            // The size sent is the root's current pixel size, taken when mirroring starts.
            s.askMirrorOn(wanted, (content.parent as View).width, (content.parent as View).height)
        }
        // The player gets the wanted flag and the current surface on every render, even when
        // nothing changed.
        mirrorPlayer?.update(wanted, mirrorSurface)
        mirrorWeak.visibility = if (mirror && s.weakLink) View.VISIBLE else View.GONE
        phoneSound = state.optJSONObject("phoneSound")
        val obd = state.optJSONObject("obd")
        if (showObd) renderObd(obd)
        // Whether the OBD tiles already show the mileage.
        val kmpl = if (showObd && obd != null) {
            val tiles = obd.optJSONArray("tiles")
            val wanted = if (state.optBoolean("steadyMileage", false)) "KMPL5" else "KMPL"
            tiles != null && (0 until tiles.length()).any { tiles.getJSONObject(it).optString("id") == wanted }
        } else false
        // The mileage figure and its visibility in percent.
        val mileage = state.optInt("mileage", 0)
        // Visibility is a percentage used directly as alpha. Example: the default of 10 gives an
        // alpha of 0.1, and 0 hides the figure.
        val visibility = state.optInt("mileageVisibility", 10).coerceIn(0, 100)
        mileageView.visibility = if (mileage > 0 && visibility > 0
            && !showObd && !showClock && !showPhotos && !kmpl && shownLayout != "mirror") View.VISIBLE else View.GONE
        mileageView.alpha = visibility / 100f
        // A colour of 0 means none was sent, and the theme text colour is used.
        val colour = state.optInt("mileageColour", 0).takeIf { it != 0 }
            ?: ContextCompat.getColor(this, R.color.text)
        if (mileageView.currentTextColor != colour) mileageView.setTextColor(colour)
        // Beep when the mileage is below the phone's minimum, at most every three seconds.
        val floor = state.optInt("minMileage", 0)
        val nowBeep = SystemClock.elapsedRealtime()
        // Only figures from 1 up to floor minus 1 beep. Example: with a floor of 12, a mileage of
        // 9 beeps and 0 never does.
        if (floor > 0 && mileage in 1..<floor) {
            if (nowBeep - lastMileageBeepAt >= 3000 && nowBeep - lastObdBeepAt >= 3000) {
                lastMileageBeepAt = nowBeep
                lastObdBeepAt = nowBeep
                Beeper.play(Beeper.MILEAGE)
            }
        }
        val sizePercent = state.optInt("mileageSize", 70).coerceIn(20, 70)
        if (mileage > 0) {
            // Resize only when the figure or its size changes.
            if (mileageView.text.toString() != mileage.toString() || sizePercent != mileageSizePercent) {
                mileageSizePercent = sizePercent
                mileageView.text = mileage.toString()
                sizeMileage()
            }
        }
        val musicState = state.optJSONObject("music") ?: JSONObject()
        val track = musicState.optJSONObject("item")
        val radio = musicState.optBoolean("radio")
        val muted = musicState.optBoolean("muted")
        // Phone sound is shown only while no music item is playing, so active playback always has
        // priority.
        val onPhoneSound = phoneSound?.optBoolean("on") == true
            && (track == null || !musicState.optBoolean("playing"))
        phoneSoundShown = onPhoneSound
        // The phone sound's app name is used as the title, or a fixed label when it is blank.
        // Otherwise the track title, or "nothing playing".
        val titleText = if (onPhoneSound) phoneSound?.optString("app")?.ifBlank { null }
            ?: getString(R.string.phone_sound)
            else track?.optString("title") ?: getString(R.string.nothing_playing)
        // The second line joins the non-blank parts with " · ". Phone sound with neither title nor
        // artist falls back to a hint.
        val line2 = if (onPhoneSound) {
            listOf(phoneSound?.optString("title") ?: "", phoneSound?.optString("artist") ?: "")
                .filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { getString(R.string.phone_sound_hint) }
        } else if (track == null) {
            getString(R.string.nothing_playing_hint)
        } else {
            listOf(track.optString("artist"), track.optString("album"))
                .filter { it.isNotBlank() }.joinToString(" · ")
        }
        for (m in music) {
            setTextIfChanged(m.title, titleText)
            setTextIfChanged(m.artist, line2)
            // The phone-sound icon replaces the art while phone sound shows.
            if (onPhoneSound) {
                // The art's tag marks its state: "phone-sound", null for the no-track image, or
                // the drawable id of the dome image. Resetting the tag to "" after phone sound
                // makes the next check load the right image.
                if (m.art.tag != "phone-sound") {
                    m.art.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    m.art.setImageResource(R.drawable.ic_phone_sound)
                    m.art.tag = "phone-sound"
                }
            } else if (m.art.tag == "phone-sound") {
                m.art.scaleType = m.artScale
                m.art.tag = ""
            }
            // Placeholder art, the large one on the music pane.
            val isBig = m.root === musicPane
            if (!onPhoneSound) {
                if (track == null) {
                    if (m.art.tag != null) { m.art.setImageResource(if (isBig) R.drawable.ic_dome else R.drawable.ic_dome_small); m.art.tag = null }
                } else {
                    val want = if (isBig) R.drawable.ic_dome else R.drawable.ic_dome_small
                    if (m.art.tag != want) { m.art.setImageResource(want); m.art.tag = want }
                }
            }
            if (isBig) {
                // The big art gets a 4% inset on all sides. Example: art 500 px tall gets 20 px
                // padding.
                val inset = (m.art.height * 0.04f).toInt()
                if (m.art.paddingLeft != inset) m.art.setPadding(inset, inset, inset, inset)
            }
            // Seeking is allowed only for a real, non-radio track.
            m.progress.isEnabled = track != null && !radio && !onPhoneSound
            val canPrev = musicState.optBoolean("hasPrev")
            m.prev.isEnabled = canPrev
            // Disabled skip buttons are dimmed to 35%.
            m.prev.alpha = if (canPrev) 1f else 0.35f
            val canNext = musicState.optBoolean("hasNext")
            m.next.isEnabled = canNext
            m.next.alpha = if (canNext) 1f else 0.35f
            m.mute.setImageResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
            m.mute.setBackgroundResource(if (muted) R.drawable.round_danger else R.drawable.round_button)
        }
        // The toolbar's mute button shows the mute state too.
        toolbarMute.setImageResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
        toolbarMute.setBackgroundResource(if (muted) R.drawable.round_danger else R.drawable.round_button)
        // While the driver drags the volume bar, state updates leave it alone.
        if (!volumeDragging) {
            val v = musicState.optInt("volume", 100)
            volumeBar.progress = v
            setTextIfChanged(volumeText, getString(R.string.percent, v))
            // A volume change not made here in the last three seconds brings the panel up.
            val atSource = shownVolume >= 0 && v != shownVolume
                && SystemClock.elapsedRealtime() - localVolumeAt > 3000
            if (atSource) {
                volumePanel.visibility = View.VISIBLE
                keepVolumeShown()
            }
            shownVolume = v
        }
        showProgress()
        renderNav(s, state.optJSONObject("nav") ?: JSONObject())
        // Keep the clock's alarm in step with the phone.
        clockView?.let { if (it.alarmAt != state.optLong("alarm", 0)) it.alarmAt = state.optLong("alarm", 0) }
        // Photos are followed whenever the state has them, even on other layouts, so the show is
        // ready when the photos layout appears.
        if (showPhotos || state.has("photos")) photoShow.follow(state.optJSONObject("photos"))
        // Dim the dash at night.
        if (showDash) {
            // At night, the clock and photo panes on the dashboard drop to 55% alpha.
            val night = if (state.optJSONObject("nav")?.optBoolean("night") == true) 0.55f else 1f
            clockPane.alpha = night
            findViewById<View>(R.id.photosPane).alpha = night
            dashGrid.invalidate()
        }
        // Remember the photo source and interval the phone sends.
        state.optJSONObject("photos")?.let { p ->
            getSharedPreferences("link", MODE_PRIVATE).let { sp ->
                val url = p.optString("url")
                // The photo URL and interval are saved only when they change. showStartClock later
                // reads the saved interval.
                if (url != sp.getString("photosUrl", "") ||
                    p.optInt("interval", 8) != sp.getInt("photosInterval", 8))
                    sp.edit().putString("photosUrl", url)
                        .putInt("photosInterval", p.optInt("interval", 8)).apply()
            }
        }
        renderPhone(state.optJSONObject("phone"), state.optJSONObject("notice"), s.lightMode)
    }

    /** Applies a navigation state snapshot from the phone to the car screen. */
    fun renderNav(service: ScreenService, d: JSONObject) {
        val renderer = map.renderer
        // A fix counts only when the phone sends hasLocation. Lat and lon are not checked beyond
        // that.
        val fix: LatLng? = if (d.optBoolean("hasLocation"))
            LatLng(d.optDouble("lat"), d.optDouble("lon")) else null
        val lastFix: LatLng? = run {
            val prefs = getSharedPreferences("link", MODE_PRIVATE)
            // The last fix is saved at most every 30 s. apply() updates the in-memory preferences
            // at once, so the read below already sees a value written here.
            if (fix != null && System.currentTimeMillis() - prefs.getLong("lastFixAt", 0) > 30_000)
                prefs.edit()
                    .putFloat("lastLat", fix.lat.toFloat()).putFloat("lastLon", fix.lon.toFloat())
                    .putLong("lastFixAt", System.currentTimeMillis())
                    .apply()
            if (prefs.contains("lastLat"))
                LatLng(prefs.getFloat("lastLat", 0f).toDouble(),
                    prefs.getFloat("lastLon", 0f).toDouble())
            else null
        }
        // With no live fix, the map falls back to the saved position.
        val me = fix ?: lastFix

        // Waiting-for-GPS note: centred with no fix at all, at the bottom when
        // the last known fix is shown instead.
        if (fix == null) {
            val fallback = lastFix != null
            val want = if (fallback) getString(R.string.gps_last_known)
                       else getString(R.string.waiting_for_gps_car)
            if (gpsNote.text.toString() != want) gpsNote.text = want
            // With no position at all, the note sits in the centre. With a saved position it moves
            // 24 dp above the bottom.
            val gp = if (fallback) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.CENTER
            val lp = gpsNote.layoutParams as FrameLayout.LayoutParams
            if (lp.gravity != gp) {
                lp.gravity = gp
                lp.bottomMargin = if (fallback) (24 * resources.displayMetrics.density).toInt() else 0
                gpsNote.layoutParams = lp
            }
            gpsNote.visibility = View.VISIBLE
        } else gpsNote.visibility = View.GONE

        val night = d.optBoolean("night")
        // The night tile style and a redraw are applied only when night mode changes.
        if (renderer.night != night) {
            renderer.night = night
            renderer.tiles.style = if (night) "night2" else "day"
            map.invalidate()
        }
        // Load tiles from the server of the current phone link.
        this.service?.link?.baseUrl?.let { base ->
            map.tileUrl = { z, x, y -> "$base/tiles/${if (night) "night2" else "day"}/$z/$x/$y.png" }
        }

        // The badge is hidden below 3 km/h and while the cards are hidden.
        val speed = d.optDouble("speedKmh", 0.0)
        // Example: 2.9 km/h hides the badge. 57.8 km/h shows and is written as 57, because toInt
        // truncates.
        speedBadge.visibility = if (speed >= 3.0 && cardsShown) View.VISIBLE else View.GONE
        val speedStr = getString(R.string.speed_kmh, speed.toInt())
        setTextIfChanged(speedBadge, speedStr)
        // Place the speed badge just below the current turn banner.
        (speedBadge.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            val top = if (turnBanner.visibility == View.VISIBLE) {
                (turnBanner.bottom + (12 * resources.displayMetrics.density).toInt())
            } else (12 * resources.displayMetrics.density).toInt()
            if (lp.topMargin != top) { lp.topMargin = top; speedBadge.layoutParams = lp }
        }

        val bearing: Float? = if (d.has("bearing")) d.optDouble("bearing").toFloat() else null

        val dest = d.optJSONObject("destination")
        renderer.destination = dest?.let { LatLng(it.optDouble("lat"), it.optDouble("lon")) }
        // The phone's flag alone is not enough; there must also be a route held by the service.
        val hasRoute = d.optBoolean("hasRoute") && service.route != null
        renderer.route = if (hasRoute) service.route else null

        val navigating = d.optBoolean("navigating")
        if (hasRoute) {
            // Fit a new route (version change) into the view while previewing it.
            val rv = service.routeVersion
            // The version is recorded even while navigating, so a route first seen during guidance
            // is never fitted later.
            // While the map has no size yet (before the first layout), the fit waits for a state that meets one.
            if (rv != shownRouteVersion && !renderer.visible().isEmpty) {
                shownRouteVersion = rv
                if (!navigating) {
                    following = false
                    val route = service.route
                    // The centre is the middle of the route's bounding box. An empty route keeps
                    // the current view.
                    if (route != null && route.isNotEmpty()) {
                        val view = renderer.visible()
                        val minLat = route.minOf { it.lat }
                        val maxLat = route.maxOf { it.lat }
                        val minLon = route.minOf { it.lon }
                        val maxLon = route.maxOf { it.lon }
                        renderer.center = LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2)
                        // Highest zoom from 17 down to 3 at which the route fills at most 80% of the view.
                        renderer.zoom = (17 downTo 3).firstOrNull { z ->
                            worldX(maxLon, z) - worldX(minLon, z) <= view.width() * 0.8 &&
                                worldY(minLat, z) - worldY(maxLat, z) <= view.height() * 0.8
                        } ?: 3
                    }
                }
            }
        }

        // Re-centre whenever navigation starts or ends.
        if (navigating != wasNavigating) {
            recenter(false)
        }
        wasNavigating = navigating

        // Hand the new state to the animation loop, which glides position +
        // bearing every frame.
        run {
            val m = motion
            val rendered = renderer.route
            val now = SystemClock.uptimeMillis()
            m.navigating = navigating
            m.gpsBearing = bearing
            m.speedKmh = speed
            // The RouteFollower is rebuilt only when a different route object is rendered, and
            // only for routes of two or more points.
            if (rendered != m.followerFor) {
                m.followerFor = rendered
                m.follower = rendered?.takeIf { it.size >= 2 }?.let { RouteFollower(it) }
            }
            if (me == null) {
                m.from = null; m.to = null
            } else if (me != m.to) {
                // Glide from the shown position over the time since the last fix;
                // a jump of more than 300 m snaps instead.
                val cur = m.shownLocation(now)
                // Haversine distance on a sphere of radius 6,371 km. Example: a move of 0.001° in
                // latitude is about 111 m and glides. 0.003° is about 334 m, over 300 m, so the
                // position snaps.
                val d = if (cur == null) 0.0 else {
                    val R = 6_371_000.0
                    val dLat = Math.toRadians(me.lat - cur.lat)
                    val dLon = Math.toRadians(me.lon - cur.lon)
                    val a = sin(dLat / 2).pow(2) +
                        cos(Math.toRadians(cur.lat)) * cos(Math.toRadians(me.lat)) *
                        sin(dLon / 2).pow(2)
                    R * 2 * asin(sqrt(a))
                }
                m.from = if (cur == null || d > 300) me else cur
                m.to = me
                // The glide lasts as long as the time since the last fix, between 400 and 2500 ms.
                // Example: a fix 1000 ms after the last gives a 1 s glide. The first fix uses 1000
                // ms, and fixes 5 s apart glide for 2.5 s.
                val gap = m.lastFixAt.let { last -> if (last == 0L) 1000L else now - last }
                m.glideMs = gap.coerceIn(400, 2500)
                m.lastFixAt = now
                m.glideStartAt = now
            }
            // Only one frame loop runs. scheduled keeps a second render from posting another frame
            // while one is pending.
            if (!m.scheduled) {
                m.scheduled = true
                // Backdate by one frame so the very first frame gets a real time step.
                m.lastFrameAt = SystemClock.uptimeMillis() - 25
                m.map.postOnAnimation(m.frame)
            }
        }

        // Show a short note when a reroute has finished, then work out whether
        // one is still in progress: the phone flags "rerouting", or the user
        // tapped Reroute less than 20 s ago.
        run {
            val seq = d.optInt("rerouteSeq", 0)
            val result = d.optString("rerouteResult")
            // Example: the first state seen with seq 4 only records it. A later seq of 5 with
            // result "new" shows the new-route note for 5 s and ends the 20 s reroute wait.
            val rose = if (seenRerouteSeq < 0) false else seq > seenRerouteSeq
            val isNew = seq != seenRerouteSeq
            seenRerouteSeq = seq
            if (isNew && rose && result.isNotEmpty()) {
                rerouteNote = getString(
                    when (result) {
                        "new" -> R.string.reroute_new
                        "same" -> R.string.reroute_same
                        else -> R.string.reroute_failed
                    }
                )
                rerouteNoteUntil = SystemClock.elapsedRealtime() + 5000
                rerouteAskedAt = 0L
            }
        }
        run {
            val now = SystemClock.elapsedRealtime()
            // A tap on Reroute counts as in progress for 20 s. Once navigation stops, the tap is
            // forgotten.
            val askedRecently = if (rerouteAskedAt <= 0) false else now - rerouteAskedAt < 20_000
            val fetching = d.optBoolean("rerouting")
            val active = navigating && (fetching || askedRecently)
            reroutingNow = active
            if (!navigating) rerouteAskedAt = 0
        }

        // Maneuver banner: a real turn icon while guiding, a destination marker
        // once you've arrived, and the recenter icon while a reroute is being fetched.
        val step = d.optJSONObject("step")
        val arrived = d.optBoolean("arrived")
        // Arrival outranks rerouting, and rerouting outranks the step, so the banner shows one of
        // these at a time.
        if (arrived) {
            showBanner(R.drawable.ic_destination, "", getString(R.string.arrived))
        } else if (navigating && d.optBoolean("rerouting")) {
            showBanner(R.drawable.ic_recenter, "", getString(R.string.rerouting))
        } else if (navigating && step != null) {
            val type = step.optString("type")
            val modifier = step.optString("modifier").ifEmpty { null }
            val icon = iconFor(type, modifier)
            val dist = distanceText(step.optDouble("distanceM"))
            val cue = step.optString("cue")
            showBanner(icon, dist, cue)
        } else turnBanner.visibility = View.GONE

        // Compact turn chip, never once arrived.
        miniTurn.visibility = View.GONE
        // The icon is set only when it changes. The chip's tag holds the icon's id.
        if (navigating && step != null && !d.optBoolean("arrived")) {
            turnChip.visibility = View.VISIBLE
            val type = step.optString("type")
            val modifier = step.optString("modifier").ifEmpty { null }
            val icon = iconFor(type, modifier)
            if (turnChip.tag != icon) { turnChip.tag = icon; turnChipIcon.setImageResource(icon) }
            setTextIfChanged(turnChipText, distanceText(step.optDouble("distanceM")))
        } else turnChip.visibility = View.GONE

        // Bold arrival clock followed by the smaller, dimmed time and distance left.
        val etaChip = findViewById<TextView>(R.id.etaChip)
        // Example: "14:32  ·  12 min  ·  8.4 km". The time is bold, and the rest is at 80% size in
        // the dim colour.
        if (navigating && !d.optBoolean("arrived") && d.has("etaMillis")) {
            val tf = android.text.format.DateFormat.getTimeFormat(this)
            tf.timeZone = phoneZone
            val clock = tf.format(java.util.Date(d.optLong("etaMillis")))
            val rest = "  ·  ${durationText(d.optDouble("remainingS"))}  ·  ${distanceText(d.optDouble("remainingM"))}"
            val span = android.text.SpannableString(clock + rest)
            span.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                0, clock.length, 0)
            span.setSpan(android.text.style.RelativeSizeSpan(0.8f),
                clock.length, clock.length + rest.length, 0)
            span.setSpan(android.text.style.ForegroundColorSpan(
                androidx.core.content.ContextCompat.getColor(this, R.color.text_dim)),
                clock.length, clock.length + rest.length, 0)
            if (etaChip.text.toString() != span.toString()) etaChip.text = span
            etaChip.visibility = View.VISIBLE
        } else etaChip.visibility = View.GONE

        // Both action buttons start hidden; only the route preview below shows them.
        navSecondary.visibility = View.GONE
        navAction.visibility = View.GONE

        // Stop button while navigating; the reroute and voice buttons follow it.
        navStop.visibility = if (navigating) View.VISIBLE else View.GONE
        // The reroute and voice buttons follow the Stop button. Only a change in their visibility
        // resizes both toolbars.
        if (navReroute.visibility != navStop.visibility) {
            navReroute.visibility = navStop.visibility
            navVoice.visibility = navStop.visibility
            // The buttons shown changed, so resize the toolbars.
            sizeToolbars(mapPane.height)
        }

        // Honor the phone voice toggle from the latest state snapshot. Don't
        // override what the driver just tapped (within a few seconds of the
        // tap) — we want the snappy button-feedback to be the truth.
        if (SystemClock.elapsedRealtime() - voiceTappedAt > 3000) {
            // The phone's voice flag counts as on when it is missing. With voice off, any speech
            // is stopped on the service's main handler.
            val remoteVoice = d.optBoolean("voice", true)
            if (remoteVoice != voiceOn) { voiceOn = remoteVoice; showVoice() }
            service.voiceOff = !voiceOn
            if (service.voiceOff) service.main.post { service.tts?.stop() }
        }

        // Status line: ETA, distance and duration while navigating, the
        // destination summary for a route preview, otherwise a prompt.
        if (navigating) {
            val tf = android.text.format.DateFormat.getTimeFormat(this)
            tf.timeZone = phoneZone
            val eta = tf.format(java.util.Date(d.optLong("etaMillis")))
            // A route preview shows the destination, its length and its duration, and is the only
            // case that shows the two action buttons.
            setTextIfChanged(navText, getString(
                R.string.eta, eta, distanceText(d.optDouble("remainingM")), durationText(d.optDouble("remainingS"))))
        } else if (hasRoute) {
            val name = dest?.optString("name") ?: ""
            setTextIfChanged(navText,
                getString(R.string.to_destination, name) + "\n" +
                distanceText(d.optDouble("routeDistanceM")) + " · " + durationText(d.optDouble("routeDurationS")))
            navAction.visibility = View.VISIBLE
            navSecondary.visibility = View.VISIBLE
        } else setTextIfChanged(navText,
            getString(if (d.optBoolean("hasLocation")) R.string.where_to else R.string.waiting_for_gps))
        map.invalidate()
    }

    // This part of the CarActivity class draws the OBD gauge tiles and their values,
    // the phone status line with its signal and GPS marks, the call and notice banner,
    // the music views and the screen brightness, and it sets the map follow mode.

    fun renderObd(obd: JSONObject?) {
        val tiles = obd?.optJSONArray("tiles")
        // Checked in order: no OBD object, no adapter, no readings. Only when none applies are the
        // tiles drawn.
        val message = when {
            obd == null -> getString(R.string.obd_old_phone)
            !obd.optBoolean("adapter") -> getString(R.string.obd_no_adapter)
            tiles == null || tiles.length() == 0 -> getString(R.string.obd_no_readings)
            else -> null
        }
        obdMessage.visibility = if (message == null) View.GONE else View.VISIBLE
        obdGrid.visibility = if (message == null) View.VISIBLE else View.GONE

        // The adapter chip: its text and colour follow the reported link status.
        val chipView = findViewById<TextView>(R.id.obdStatus)
        val status = obd?.optString("status") ?: ""
        // Example: the status "not connected (timeout)" loses the prefix, and trimming spaces,
        // brackets and commas leaves "timeout" for the failed chip in red.
        val (chipText, chipColour) = if (obd != null && obd.optBoolean("adapter")) {
            when {
                status.startsWith("connected, waiting") ->
                    getString(R.string.obd_chip_waiting) to 0xFFFFB74D.toInt()
                status == "connected" -> {
                    val fam = obd.optString("label").ifEmpty { getString(R.string.obd_chip_adapter) }
                    "\u25cf $fam" to 0xFF00E5A0.toInt()
                }
                status.startsWith("not connected") ->
                    getString(R.string.obd_chip_failed,
                        status.removePrefix("not connected").trim(' ', '(', ')', ',')) to
                        0xFFFF5252.toInt()
                status.isEmpty() ->
                    getString(R.string.obd_chip_off) to 0xFF888888.toInt()
                else -> status to 0xFFFFB74D.toInt()
            }
        } else {
            getString(R.string.obd_chip_none) to 0xFF888888.toInt()
        }
        setTextIfChanged(chipView, chipText)
        if (chipView.currentTextColor != chipColour) chipView.setTextColor(chipColour)

        if (message != null) { setTextIfChanged(obdMessage, message); return }

        // Rebuild the grid only when the set of tiles (or the HUD mode) changed;
        // otherwise the values are updated in place.
        val arr = tiles!!
        // Example key: "0D,KMPL|false". The same ids in the same order, with the same HUD mode,
        // keep the grid and only update its values.
        val key = (0 until arr.length()).joinToString(",") { arr.getJSONObject(it).optString("id") } + "|$obdHud"
        if (key != obdTilesKey) {
            obdTilesKey = key
            obdGrid.removeAllViews()
            obdValues.clear(); obdLabels.clear(); obdUnits.clear(); obdTiles.clear()

            val n = arr.length()
            val dp = resources.displayMetrics.density
            val gap = (6 * dp).toInt()
            // The grid's live size, falling back to the screen's before layout.
            val W = obdGrid.width.let { if (it > 0) it else resources.displayMetrics.widthPixels }
            val H = obdGrid.height.let { if (it > 0) it else resources.displayMetrics.heightPixels }
            val wide = W > H
            // Columns by tile count; a wider-than-tall grid gets more columns.
            val cols = when {
                n == 1 -> 1
                n == 2 -> if (wide) n else 1
                n <= 4 -> 2
                n > 6 -> Math.ceil(Math.sqrt(n.toDouble())).toInt() +
                    (if (wide) 1 else 0)
                wide -> 3
                else -> 2
            }.coerceAtMost(n)
            // Ceiling division: 5 tiles in 3 columns gives 2 rows. Example: a 1200 by 600 grid
            // with a 12 px gap gives tiles 392 by 294, so obdBeside is true.
            val rows = (n + cols - 1) / cols
            val tileW = (W - (cols - 1) * gap) / cols
            val tileH = (H - (rows - 1) * gap) / rows
            obdTileW = tileW; obdTileH = tileH
            obdBeside = tileW > tileH

            var idx = 0
            repeat(rows) { r ->
                val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                obdGrid.addView(row, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
                    if (r > 0) topMargin = gap
                })
                repeat(cols) { c ->
                    val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    if (c > 0) lp.leftMargin = gap
                    // Empty cells in the last row get a blank view, so the filled tiles keep the
                    // same width as those above.
                    if (idx >= n) { row.addView(View(this), lp); return@repeat }
                    val t = arr.getJSONObject(idx++)
                    val tile = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        val pad = (8 * dp).toInt()
                        setPadding(pad, pad, pad, pad)
                        background = GradientDrawable().apply {
                            cornerRadius = 16 * dp
                            setColor(if (obdHud) 0xFF000000.toInt() else 0xFF101418.toInt())
                        }
                        setOnClickListener(CarActivityClickListener(this@CarActivity, 32))
                    }
                    val nameView = buildObdTilesText(this, t.optString("name").uppercase(), if (obdHud)
                        0xFFE0E0E0.toInt() else 0xFF9AA4B2.toInt(), false)
                    val valueView = buildObdTilesText(this, "--", 0xFF6B7280.toInt(), true)
                    val unitView = buildObdTilesText(this, t.optString("unit"), 0xFF00E5A0.toInt(), false)
                    tile.addView(nameView)
                    // The name stays on top; value and unit share a row when the tile is wide.
                    if (obdBeside) {
                        tile.addView(LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                            isBaselineAligned = true
                            addView(valueView)
                            addView(unitView, LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = gap })
                        })
                    } else {
                        tile.addView(valueView); tile.addView(unitView)
                    }

                    obdLabels.add(nameView); obdValues.add(valueView); obdUnits.add(unitView); obdTiles.add(tile)
                    row.addView(tile, lp)
                }
            }
            // Sized after the whole grid is built, from obdTileW and obdTileH.
            obdValues.indices.forEach { sizeObdTile(it) }
        }

        for (i in 0 until arr.length()) {
            val t = arr.getJSONObject(i)
            val v = if (t.has("value")) t.getDouble("value") else null
            val decimals = t.optInt("decimals", 0)
            val text = if (v == null) "--" else {
                // Example: 12.345 with 1 decimal gives "12.3". 12.5 with 0 decimals rounds to
                // "13". A tile without a value shows "--" in grey.
                if (decimals == 0) Math.round(v).toString() else "%.${decimals}f".format(Locale.US, v)
            }
            // getOrNull skips values that have no built tile.
            val tile = obdValues.getOrNull(i) ?: continue
            // The value's size is re-fitted only when its text changed.
            if (tile.text.toString() != text) { tile.text = text; sizeObdTile(i) }
            // A colour of 0, or none sent, means white.
            val colour = if (v == null) 0xFF6B7280.toInt() else t.optInt("colour", 0).let { if (it == 0) 0xFFFFFFFF.toInt() else it }
            if (tile.currentTextColor != colour) tile.setTextColor(colour)
        }
        // A single breached reading beeps, at most once every 3 s.
        if (arr.length() == 1 && obd!!.optBoolean("beep", true)) {
            val t = arr.getJSONObject(0)
            val now = SystemClock.elapsedRealtime()
            if (t.optBoolean("breached") && now - lastObdBeepAt >= 3000L) {
                lastObdBeepAt = now; lastMileageBeepAt = now
                if (t.optString("id") == "0D") Beeper.play(Beeper.SPEED)
                else Beeper.play(Beeper.MILEAGE)
            }
        }
        fadeObdButtons()
    }

    fun renderPhone(phone: JSONObject?, calls: JSONObject?, noGlide: Boolean) {
        if (phone != null) {
            val date = Date(phone.optLong("now", System.currentTimeMillis()))
            val zone = phone.optString("tz").takeIf { it.isNotEmpty() }?.let { TimeZone.getTimeZone(it) }
                ?: TimeZone.getDefault()
            phoneZone = zone
            // Keep the clock in step with the phone's zone and time.
            if (phone.has("now")) {
                val offset = phone.optLong("now") - System.currentTimeMillis()
                val tz = phone.optString("tz")
                // The clock is updated only for a different zone, or for a drift of more than 2 s
                // in the offset. The new values are saved, so setUp can restore them.
                if (ClockView.zone?.id != zone.id || Math.abs(ClockView.offsetMs - offset) > 2000L) {
                    ClockView.zone = zone
                    ClockView.offsetMs = offset
                    getSharedPreferences("link", MODE_PRIVATE).edit()
                        .putString("clockTz", tz).putLong("clockOffset", offset).apply()
                }
            }
            val dateFormat = android.text.format.DateFormat.getMediumDateFormat(this)
            dateFormat.timeZone = zone
            val day = dateFormat.format(date)
            val timeFormat = android.text.format.DateFormat.getTimeFormat(this)
            timeFormat.timeZone = zone
            val clock = day + "  " + timeFormat.format(date)
            val battery = phone.optInt("battery", -1)
            val network = phone.optString("network")
            val line = SpannableStringBuilder()
            line.append(clock)
            // A battery of -1, meaning none was sent, leaves out the battery part.
            if (battery >= 0) {
                line.append("   ").append(if (phone.optBoolean("charging")) "\u26a1" else "\ud83d\udd0b")
                    .append(battery.toString()).append('%')
            }
            line.append("   ")
            val wifi = network == "Wi-Fi"
            // On Wi-Fi, wifiLevel is used, or signal when it is missing. Bars are clamped to 0
            // through 4, and the digit sits under the signal icon.
            val bars = (if (wifi) phone.optInt("wifiLevel", phone.optInt("signal", 0))
                else phone.optInt("signal", 0)).coerceIn(0, 4)
            val barsStart = line.length
            line.append(bars.toString())
            val signal = getDrawable(when (bars) {
                0 -> R.drawable.ic_wifi_signal_0
                1 -> R.drawable.ic_wifi_signal_1
                2 -> R.drawable.ic_wifi_signal_2
                3 -> R.drawable.ic_wifi_signal_3
                else -> R.drawable.ic_wifi_signal_4
            })!!
            val barsPx = (statusLine.textSize * 1.25f).toInt()
            signal.setBounds(0, 0, barsPx, barsPx)
            line.setSpan(ImageSpan(signal, ImageSpan.ALIGN_BOTTOM), barsStart, line.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (!wifi && network.isNotBlank()) line.append(' ').append(network)
            line.append("   ")
            val located = service?.state?.optJSONObject("nav")?.optBoolean("hasLocation") == true
            val gpsStart = line.length
            // The letter under the icon changes with the fix, so setTextIfChanged sees the state
            // change.
            line.append(if (located) "L" else "l")
            val gps = getDrawable(R.drawable.ic_gps_status)!!.mutate()
            gps.setTint(if (located) 0xFF00E676.toInt() else 0xFF8E8E93.toInt())
            val gpsPx = (statusLine.textSize * 1.2f).toInt()
            gps.setBounds(0, 0, gpsPx, gpsPx)
            line.setSpan(ImageSpan(gps, ImageSpan.ALIGN_BOTTOM), gpsStart, line.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // On the thin bar, the line also shows an OBD gauge and a car icon coloured by link
            // state.
            if (thinBar) {
                val obd = service?.state?.optJSONObject("obd")
                val obdStatus = obd?.optString("status") ?: ""
                val obdColour = if (obd != null && obd.optBoolean("adapter") && obdStatus.isNotEmpty()) {
                    when {
                        obdStatus == "connected" -> 0xFF00E676.toInt()
                        obdStatus.startsWith("not connected") -> 0xFFFF5252.toInt()
                        else -> 0xFFFFD600.toInt()
                    }
                } else 0xFF8E8E93.toInt()
                line.append("  ")
                val gaugeStart = line.length
                line.append("o")
                line.setSpan(signIcon(R.drawable.ic_gauge, obdColour), gaugeStart, line.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                line.append("  ")
                val carStart = line.length
                line.append("c")
                line.setSpan(signIcon(R.drawable.ic_car,
                    if (service?.weakLink == true) 0xFFFFD600.toInt() else 0xFF00E676.toInt()),
                    carStart, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // A reroute note outranks the weak link notice; either replaces the status text.
            val weak = if (service?.weakLink == true) getString(R.string.weak_link) else null
            // A reroute in progress outranks a finished note. An expired note is cleared here.
            val reroute = if (reroutingNow) getString(R.string.rerouting_chip) else rerouteNote?.let {
                if (SystemClock.elapsedRealtime() >= rerouteNoteUntil) { rerouteNote = null; null } else it
            }
            val chip = reroute ?: weak
            // Any chip replaces the whole status line. The accent background changes only when the
            // chip appears or goes.
            setTextIfChanged(statusLine, chip ?: line)
            if ((chip != null) != chipHighlighted) {
                chipHighlighted = chip != null
                statusLine.setBackgroundResource(if (chipHighlighted) R.drawable.card_accent else R.drawable.card)
            }
            statusLine.visibility = if (showClock && !showDash) View.GONE else View.VISIBLE
        } else if (findViewById<View>(R.id.startClock).visibility == View.VISIBLE) {
            waitingStatus()
        } else {
            statusLine.visibility = View.GONE
        }

        val call = calls?.optString("call") ?: "idle"
        val notification = calls?.optJSONObject("message")
        // A call outranks a notification.
        val notice = when {
            call == "ringing" -> getString(R.string.incoming_call)
            call == "offhook" -> getString(R.string.on_a_call)
            notification != null -> (notification.optString("app") + ": " + notification.optString("title") + "  " +
                notification.optString("text")).trim()
            else -> null
        }
        // The banner stays up for 2 s after the last notice.
        if (notice != null) {
            setTextIfChanged(noticeBanner, notice)
            noticeBanner.visibility = View.VISIBLE
            lastNoticeAt = System.currentTimeMillis()
        } else if (System.currentTimeMillis() - lastNoticeAt > 2000L) {
            noticeBanner.visibility = View.GONE
        }
        for (views in music) {
            (views.title as? ScrollingTextView)?.setGlide(!noGlide)
        }
        // Dim the screen while the map is in night mode.
        val attributes = window.attributes
        // -1 hands brightness back to the system setting. Night mode forces 0.6, and the window
        // attributes are written only when the value changes.
        val brightness = if (map.renderer.night) 0.6f else -1f
        if (attributes.screenBrightness != brightness) {
            attributes.screenBrightness = brightness
            window.attributes = attributes
        }
    }

    /**
     * Reads and writes MapMotion's following flag. Writing it also starts the frame loop if none
     * is pending, with the same one-frame backdating as renderNav.
     */
    var following: Boolean
        get() = motion.following
        set(following) {
            motion.following = following
            if (!motion.scheduled) {
                motion.scheduled = true
                motion.lastFrameAt = SystemClock.uptimeMillis() - 25L
                motion.map.postOnAnimation(motion.frame)
            }
        }

    fun setUp() {
        // The layout is inflated first. Every lateinit view is looked up from it before any
        // listener uses it.
        setContentView(R.layout.activity_car)
        content = findViewById(R.id.content)
        mapPane = findViewById(R.id.mapPane)
        musicBar = findViewById(R.id.musicBar)
        // The music bar is sized again on every layout of the content.
        content.addOnLayoutChangeListener(CarActivityLayoutListener(this, 0))
        toolbar = findViewById(R.id.toolbar)
        toolbarLeft = findViewById(R.id.toolbarLeft)
        leftPlayPause = findViewById(R.id.leftPlayPause)
        leftPrev = findViewById(R.id.leftPrev)
        leftNext = findViewById(R.id.leftNext)
        mapPane.addOnLayoutChangeListener(CarActivityLayoutListener(this, 1))
        leftPrev.setOnClickListener {
            // Missing music state counts as "cannot skip", because only an explicit true passes
            // this check.
            if (service?.state?.optJSONObject("music")?.optBoolean("hasPrev") != true) return@setOnClickListener
            pressMusicKey("prev")
        }
        leftNext.setOnClickListener {
            if (service?.state?.optJSONObject("music")?.optBoolean("hasNext") != true) return@setOnClickListener
            pressMusicKey("next")
        }
        obdHud = getSharedPreferences("link", MODE_PRIVATE).getBoolean("obdHud", false)
        val hud = findViewById<TextView>(R.id.obdHud)
        showHud(hud)
        hud.setOnClickListener(CarActivityTargetClickListener(this, hud, 0))
        // One tap handler for the whole OBD pane.
        val obdTap = View.OnClickListener { showPane(if (isMusicPlaying()) "music" else "map") }
        obdPane.setOnClickListener(obdTap)
        obdGrid.setOnClickListener(obdTap)
        findViewById<View>(R.id.obdStatus).setOnClickListener(obdTap)
        obdGrid.addOnLayoutChangeListener(CarActivityLayoutListener(this, 5))
        obdButtonsAt = SystemClock.elapsedRealtime()
        findViewById<View>(R.id.obdPrev).setOnClickListener { pressLeftKey("prev") }
        findViewById<View>(R.id.obdNext).setOnClickListener { pressLeftKey("next") }
        findViewById<View>(R.id.obdPlayPause).setOnClickListener { pressLeftKey("toggle") }
        leftPlayPause.setOnClickListener {
            pressMusicKey("toggle")
        }

        musicPane = findViewById(R.id.musicPane)
        // Snapshot each control's size so the row can be rescaled when its width changes.
        val controlsRow = findViewById<LinearLayout>(R.id.paneControls)
        // For each child, the list keeps width, height, marginStart, marginEnd and paddingLeft, in
        // that order.
        val controlSnaps = ArrayList<IntArray>(controlsRow.childCount)
        for (i in 0 until controlsRow.childCount) {
            val child = controlsRow.getChildAt(i)
            val lp = child.layoutParams as LinearLayout.LayoutParams
            controlSnaps.add(
                intArrayOf(
                    lp.width, lp.height, lp.marginStart, lp.marginEnd,
                    child.paddingLeft,
                ),
            )
        }
        // The controls shrink with the row's width, never above their inflated sizes.
        controlsRow.addOnLayoutChangeListener(LayoutRowScaler(controlSnaps, controlsRow))
        // Both MusicViews take their ids in the same order of roles, from art through the map
        // button, one set for the bar and one for the pane.
        music = listOf(
            MusicViews(
                musicBar,
                intArrayOf(R.id.barArt, R.id.barTitle, R.id.barArtist, R.id.barProgress, R.id.barPosition, R.id.barDuration, R.id.barPrev, R.id.barPlayPause, R.id.barNext, R.id.barMute, R.id.barVolume, R.id.barMap),
            ),
            MusicViews(
                musicPane,
                intArrayOf(R.id.art, R.id.title, R.id.artist, R.id.progress, R.id.position, R.id.duration, R.id.prev, R.id.playPause, R.id.next, R.id.mute, R.id.volume, R.id.paneMap),
            ),
        )
        map = findViewById<TileMapView>(R.id.map)
        // MapMotion wraps the map. renderNav and the following property rely on it being set up
        // here.
        motion = MapMotion(map)

        turnBanner = findViewById(R.id.turnBanner)
        turnIcon = findViewById(R.id.turnIcon)
        turnDistance = findViewById(R.id.turnDistance)
        turnCue = findViewById(R.id.turnCue)
        navBar = findViewById(R.id.navBar)
        speedBadge = findViewById(R.id.speedBadge)
        statusLine = findViewById(R.id.statusLine)
        miniTurn = findViewById(R.id.miniTurn)
        turnChip = findViewById(R.id.turnChip)
        turnChipIcon = findViewById(R.id.turnChipIcon)
        turnChipText = findViewById(R.id.turnChipText)
        val miniTurnIcon = findViewById<ImageView>(R.id.miniTurnIcon)
        val miniTurnText = findViewById<TextView>(R.id.miniTurnText)
        noticeBanner = findViewById(R.id.noticeBanner)
        pinField = findViewById(R.id.pin)
        navText = findViewById(R.id.navText)
        navAction = findViewById(R.id.navAction)
        navSecondary = findViewById(R.id.navSecondary)
        navStop = findViewById(R.id.navStop)
        toggleCards = findViewById(R.id.toggleCards)
        toolbarMute = findViewById(R.id.toolbarMute)
        toolbarVolume = findViewById(R.id.toolbarVolume)
        updateButton = findViewById(R.id.updateButton)
        updateButton.setOnClickListener { checkForUpdate() }
        volumePanel = findViewById(R.id.volumePanel)
        tilesPanel = findViewById(R.id.tilesPanel)
        findViewById<View>(R.id.tilesClose).setOnClickListener(CarActivityClickListener(this, 0))
        tilesRow = findViewById(R.id.tilesRow)
        volumeBar = findViewById(R.id.volumeBar)
        volumeText = findViewById(R.id.volumeText)
        connectPanel = findViewById(R.id.connectPanel)
        mileageView = findViewById(R.id.mileage)

        mirrorPane = findViewById(R.id.mirrorPane)
        mirrorView = findViewById(R.id.mirrorView)
        mirrorStatus = findViewById(R.id.mirrorStatus)
        mirrorWeak = findViewById(R.id.mirrorWeak)
        // The mirror stops before the texture goes away, so nothing keeps drawing into it.
        mirrorView.surfaceTextureListener = MirrorSurfaceListener(this)
        // Car mirror toolbar: transport buttons, a thin divider, then one button per look.
        val dp = resources.displayMetrics.density
        // Mirror buttons are 64 dp square with 10 dp gaps. showMirrorBar reads these sizes from
        // mirrorItemSize and mirrorItemGap.
        val sz = (64 * dp).toInt()
        val gap = (10 * dp).toInt()
        mirrorBar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        mirrorItemSize = sz
        mirrorItemGap = gap
        // The bar's items, in order: previous, play, next, a divider tagged "line", then eight
        // layout buttons.
        mirrorItems.add(mirrorBarButton(this, dp, R.drawable.ic_prev, false) { CarActivityLambda(this, 20)() })
        mirrorPlay = mirrorBarButton(this, dp, R.drawable.ic_play, true) { CarActivityLambda(this, 21)() }
        mirrorItems.add(mirrorPlay)
        mirrorItems.add(mirrorBarButton(this, dp, R.drawable.ic_next, false) { CarActivityLambda(this, 22)() })
        mirrorItems.add(View(this).apply { setBackgroundColor(0x66FFFFFF); tag = "line" })
        val looks = listOf(
            R.drawable.ic_layout_both to "both",
            R.drawable.ic_map to "map",
            R.drawable.ic_library to "music",
            R.drawable.ic_gauge to "obd",
            R.drawable.ic_clock to "clock",
            R.drawable.ic_photo to "photos",
            R.drawable.ic_dashboard to "dash",
            R.drawable.ic_cycle to "cycle",
        )
        // Each look button passes its name, such as "map" or "cycle", to pickLayout.
        for ((icon, name) in looks) {
            mirrorItems.add(mirrorBarButton(this, dp, icon, false, PickLayoutAction(this, name)))
        }
        mirrorFab = mirrorBarButton(this, dp, R.drawable.ic_arrow_up, false) { CarActivityLambda(this, 23)() }
        // The floating button gets an oval background with a white ring. It rests at 45% opacity
        // until the bar opens.
        mirrorFab.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x991A1F26.toInt())
            setStroke((2 * dp).toInt(), 0xE6FFFFFF.toInt())
        }
        mirrorFab.alpha = 0.45f
        mirrorScroll = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            visibility = View.GONE
            background = GradientDrawable().apply {
                cornerRadius = 24 * dp
                setColor(0xB31A1F26.toInt())
                setStroke((1 * dp).toInt(), 0x33FFFFFF)
            }
            // The bottom padding is short by one gap, because every item already carries a gap as
            // its bottom margin.
            val pad = (8 * dp).toInt(); setPadding(pad, pad, pad, pad - gap)
        }
        mirrorPane.addView(
            mirrorScroll,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START,
            ),
        )
        // The button is added after the bar, so it draws above it.
        mirrorPane.addView(mirrorFab, FrameLayout.LayoutParams(sz, sz, Gravity.TOP or Gravity.START))
        mirrorFab.setOnTouchListener(fabDrag)
        mirrorPane.addOnLayoutChangeListener(CarActivityLayoutListener(this, 6))
        findViewById<View>(R.id.mirrorSwitch).setOnClickListener { toggleLayoutMenu() }

        // These shortcuts are hidden at start. applyPanes later sets the alpha of some of them.
        for (id in listOf(R.id.toggleMusic, R.id.barMap, R.id.paneMap, R.id.obdToBoth, R.id.obdToMap, R.id.obdToMusic)) findViewById<View>(id)?.visibility = View.GONE
        mirrorView.setOnTouchListener(CarActivityTouchListener(this))
        mirrorPane.addOnLayoutChangeListener(CarActivityLayoutListener(this, 4))

        listOf("both" to R.id.obdToBoth, "map" to R.id.obdToMap, "music" to R.id.obdToMusic).forEach { (mode, id) ->
            findViewById<View>(id).setOnClickListener { showPane(mode) }
        }

        (mileageView.parent as View).addOnLayoutChangeListener(CarActivityLayoutListener(this, 2))
        problemText = findViewById(R.id.problemText)
        // Long-pressing the status or the problem line clears the last error.
        val forgetProblem = View.OnLongClickListener { clearProblem(); true }
        statusLine.setOnLongClickListener(forgetProblem)
        problemText.setOnLongClickListener(forgetProblem)
        address = findViewById(R.id.address)
        toolbarVolume.setOnClickListener(CarActivityClickListener(this, 30))
        findViewById<View>(R.id.volumeDown).setOnClickListener(CarActivityClickListener(this, 35))
        findViewById<View>(R.id.volumeUp).setOnClickListener(CarActivityClickListener(this, 36))
        volumeBar.setOnSeekBarChangeListener(VolumeSeekListener(this))
        map.onUserPan = { mapPanned() }
        map.onUserRotate = { mapRotated() }
        navBar.addOnLayoutChangeListener(CarActivityLayoutListener(this, 7))
        findViewById<View>(R.id.zoomIn).setOnClickListener { zoom(1) }
        findViewById<View>(R.id.zoomOut).setOnClickListener { zoom(-1) }
        findViewById<View>(R.id.recenter).setOnClickListener { recenter() }
        toggleCards.setOnClickListener {
            // The card choice is saved in the "link" preferences, and setUp reads it back.
            cardsShown = !cardsShown
            getSharedPreferences("link", MODE_PRIVATE).edit().putBoolean("cards", cardsShown).apply()
            applyCards()
        }
        toolbarMute.setOnClickListener { pressMusicKey("mute") }
        findViewById<View>(R.id.toggleMusic).setOnClickListener { showPane("music") }

        navAction.setOnClickListener(CarActivityClickListener(this, 7))
        navSecondary.setOnClickListener(CarActivityClickListener(this, 8))
        navStop.setOnClickListener(CarActivityClickListener(this, 9))
        navVoice = findViewById(R.id.navVoice)
        navVoice.setOnClickListener(CarActivityClickListener(this, 10))
        navReroute = findViewById(R.id.navReroute)
        navReroute.setOnClickListener(CarActivityClickListener(this, 11))

        music.forEach { views ->
            views.title.isSelected = true       // marquee
            views.art.setOnClickListener { toggleTiles() }
            views.playPause.setOnClickListener { pressMusicKey("toggle") }
            views.prev.setOnClickListener { pressMusicKey("prev") }
            views.next.setOnClickListener { pressMusicKey("next") }
            views.mute.setOnClickListener { pressMusicKey("mute") }
            views.volume.setOnClickListener(CarActivityClickListener(this, 18))
            views.map.setOnClickListener { showPane("map") }
            // Seek when the user lets go of the slider.
            views.progress.setOnSeekBarChangeListener(MusicSeekListener(views, this))
        }

        findViewById<View>(R.id.connect).setOnClickListener(CarActivityClickListener(this, 20))
        findViewById<View>(R.id.manualToggle).setOnClickListener(CarActivityClickListener(this, 21))
        // The keyboard's done action connects as the button does.
        address.setOnEditorActionListener(ConnectByHandListener(this))
        findViewById<View>(R.id.wifiSettings).setOnClickListener(CarActivityClickListener(this, 22))

        val svc = Intent(this, ScreenService::class.java)
        // From Android O, the service is started as a foreground service. It is also bound, so the
        // connection can deliver it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(this, svc) else startService(svc)
        bindService(svc, connection, BIND_AUTO_CREATE)
        val prefs = getSharedPreferences("link", MODE_PRIVATE)
        address.setText(prefs.getString("manual", ""))
        pinField.setText(prefs.getString("pin", ""))
        pinField.setOnEditorActionListener(ConnectByHandListener(this))
        // Ask for location only once.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && !prefs.getBoolean("askedGps", false)) {
            prefs.edit().putBoolean("askedGps", true).apply()
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 7)
        }
        // Cards are restored before applyCards runs, so the first render already uses the saved
        // choice.
        cardsShown = prefs.getBoolean("cards", true)
        applyCards()
        // Restore the clock's saved time zone and offset.
        val clockPrefs = getSharedPreferences("link", MODE_PRIVATE)
        clockPrefs.getString("clockTz", null)?.takeIf { it.isNotEmpty() }?.let {
            ClockView.zone = TimeZone.getTimeZone(it)
        }
        ClockView.offsetMs = clockPrefs.getLong("clockOffset", 0L)
        findViewById<View>(R.id.lookingClose).setOnClickListener { closeLooking() }
        // The start clock opens in its minimal form on every creation.
        showStartClock(true)

        // Show the splash once per process.
        val root = findViewById<ViewGroup>(android.R.id.content)
        if (!SplashView.shown) {
            SplashView.shown = true
            root.addView(SplashView(root.context), ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            ))
        }
    }

    // This part of the CarActivity class holds the banner, mirror bar,
    // OBD indicator, playback progress, start screen, and voice and volume controls.

    fun showVolume() {
        // Tapping while the panel is open closes it and cancels its pending hide.
        if (volumePanel.visibility == View.VISIBLE) {
            handler.removeCallbacks(hideVolume)
            volumePanel.visibility = View.GONE
        } else {
            volumePanel.visibility = View.VISIBLE
            keepVolumeShown()
        }
    }

    fun showVoice() {
        // Voice off shows the muted icon on the danger background.
        navVoice.setImageResource(if (voiceOn) R.drawable.ic_voice else R.drawable.ic_voice_off)
        navVoice.setBackgroundResource(if (voiceOn) R.drawable.round_button else R.drawable.round_danger)
    }

    fun showMirrorBar(open: Boolean) {
        // Any pending auto-fold is cancelled first, so reopening restarts its 6 s countdown.
        handler.removeCallbacks(foldMirrorBar)
        if (open) {
            val density = resources.displayMetrics.density
            val itemSize = mirrorItemSize
            val gap = mirrorItemGap
            val lineThickness = (2 * density).toInt()
            val fabLp = mirrorFab.layoutParams as FrameLayout.LayoutParams
            val centerX = fabLp.leftMargin + itemSize / 2
            val centerY = fabLp.topMargin + itemSize / 2
            // The bar opens to the right when the button is in the left half of the pane.
            val expandRight = centerX < mirrorPane.width / 2
            // It grows upward in the lower half, downward in the upper half.
            val expandUp = centerY > mirrorPane.height / 2
            val items = mirrorItems
            items.forEach { (it.parent as? ViewGroup)?.removeView(it) }
            mirrorScroll.removeAllViews()
            // Items wrap into a further column once a column would run past the room
            // between the button and the pane edge. A divider never starts a column.
            val maxLen = (if (expandUp) fabLp.topMargin else mirrorPane.height - fabLp.topMargin - itemSize) - gap - (16 * density).toInt() - (12 * density).toInt()
            val lines = mutableListOf<LinearLayout>()
            var len = 0
            fun slot(view: View): Int {
                val isLine = view.tag == "line"
                return (if (isLine) lineThickness else itemSize) + gap
            }
            for (view in items) {
                val s = slot(view)
                // A new column starts only when the current one holds something, the item would
                // overflow, and the item is not a divider. So a divider can overflow instead of
                // opening a column alone.
                if (lines.isEmpty() || (len + s > maxLen && view.tag != "line" && len > 0)) {
                    lines.add(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.BOTTOM })
                    len = 0
                }
                // A divider that falls at the start of a column is dropped.
                if (view.tag == "line" && len == 0) continue
                val isLine = view.tag == "line"
                val lp = if (isLine) LinearLayout.LayoutParams((40 * density).toInt(), lineThickness).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = gap
                } else LinearLayout.LayoutParams(itemSize, itemSize).apply { bottomMargin = gap }
                lines.last().addView(view, lp)
                len += slot(view)
            }
            // When the bar opens to the left, the first column sits nearest the button.
            val ordered = if (expandRight) lines else lines.reversed()
            ordered.forEachIndexed { i, line ->
                line.gravity = if (expandUp) Gravity.BOTTOM else Gravity.TOP
                mirrorScroll.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    if (i > 0) leftMargin = gap
                })
            }
            mirrorScroll.gravity = if (expandUp) Gravity.BOTTOM else Gravity.TOP
            // Measured without limits, so the bar's natural size can be used to place it.
            mirrorScroll.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val barW = mirrorScroll.measuredWidth
            val barH = mirrorScroll.measuredHeight
            val barLp = mirrorScroll.layoutParams as FrameLayout.LayoutParams
            // Align the bar with the button's near edge, kept inside the pane.
            val left = if (expandRight) fabLp.leftMargin else fabLp.leftMargin + itemSize - barW
            barLp.leftMargin = left.coerceIn(0, (mirrorPane.width - barW).coerceAtLeast(0))
            // Place the bar one gap above or below the button.
            val top = if (expandUp) fabLp.topMargin - gap - barH else fabLp.topMargin + itemSize + gap
            barLp.topMargin = top.coerceIn(0, (mirrorPane.height - barH).coerceAtLeast(0))
            mirrorScroll.layoutParams = barLp
        }
        mirrorScroll.visibility = if (open) View.VISIBLE else View.GONE
        // Opening rotates the arrow by 180° and brings the button to full opacity over 150 ms.
        mirrorFab.animate().rotation(if (open) 180f else 0f).alpha(if (open) 1f else 0.45f).setDuration(150).start()
        // An open bar folds by itself after 6 s.
        if (open) handler.postDelayed(foldMirrorBar, 6000)
    }

    fun showObdDot(visible: Boolean, link: JSONObject?) {
        if (!visible) {
            obdDot.visibility = View.GONE
            obdDotBlinks = false
            return
        }
        val status = link?.optString("status").orEmpty()
        // Grey when no adapter or status is reported.
        val (color, blink) = when {
            // Grey when there is no link, no adapter or no status. Green for "connected", red for
            // "not connected…", and blinking yellow for any other status.
            link == null || !link.optBoolean("adapter") || status.isEmpty() ->
                Color.parseColor("#8E8E93") to false
            status == "connected" -> Color.parseColor("#00E676") to false
            status.startsWith("not connected") -> Color.parseColor("#FF5252") to false
            else -> Color.parseColor("#FFD600") to true
        }
        obdDot.visibility = View.VISIBLE
        // Redraw only when the state changed.
        val state = color to blink
        // The tag holds the last colour and blink pair, and Pair equality skips the redraw when
        // nothing changed.
        if (obdDot.tag == state) return
        obdDot.tag = state
        obdDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
        // White glyph on grey, black on the other colours.
        obdDot.setColorFilter(if (color == Color.parseColor("#8E8E93")) Color.WHITE else Color.BLACK)
        obdDotBlinks = blink
        handler.removeCallbacks(obdBlink)
        obdDot.alpha = 1f
        // The blink starts from full alpha every 500 ms. Any older blink is removed first.
        if (blink) handler.postDelayed(obdBlink, 500)
    }

    fun showBanner(iconRes: Int, distance: String, cue: String) {
        // The turn banner shows only while the situation cards are shown.
        turnBanner.visibility = if (cardsShown) View.VISIBLE else View.GONE
        // The icon and texts are updated even while the cards hide the banner, so they are current
        // when it shows.
        turnIcon.setImageResource(iconRes)
        setTextIfChanged(turnDistance, distance)
        // An empty distance, as for arrival or rerouting, hides the distance field.
        turnDistance.visibility = if (distance.isNotEmpty()) View.VISIBLE else View.GONE
        setTextIfChanged(turnCue, cue)
    }

    fun showProgress() {
        val svc = service ?: return
        val music = svc.state?.optJSONObject("music") ?: return
        val station = music.optJSONObject("item")
        val playing = isMusicPlaying()
        // One play or pause icon is shared by every play button, including the mirror and menu
        // ones when they exist.
        val icon = if (playing) R.drawable.ic_pause else R.drawable.ic_play
        leftPlayPause.setImageResource(icon)
        mirrorPlay?.setImageResource(icon)
        menuPlay?.setImageResource(icon)
        findViewById<ImageButton>(R.id.obdPlayPause).setImageResource(icon)
        // Every player view shows the same item: the phone label, this player's clock,
        // or the live badge for radio.
        this.music.forEach { view ->
            view.playPause.setImageResource(icon)
            // Checked in order: music playing on the phone, phone sound shown, no item, and
            // otherwise the local player's clock.
            if (svc.outputPhone && station != null && !phoneSoundShown) {
                view.progress.progress = 0
                setTextIfChanged(view.position, "")
                setTextIfChanged(view.duration, getString(R.string.on_phone))
            } else if (phoneSoundShown) {
                // The phone screen is shown, so there is no clock, only the phone label.
                view.progress.progress = 0
                setTextIfChanged(view.position, "")
                setTextIfChanged(view.duration, getString(R.string.phone_label))
            } else if (station == null) {
                view.progress.progress = 0
                setTextIfChanged(view.position, "")
                setTextIfChanged(view.duration, "")
            } else {
                val phoneDurationMs = station.optLong("durationMs")
                // The phone's duration is used when it is positive, otherwise the local player's,
                // never below zero.
                val durationMs = if (phoneDurationMs > 0) phoneDurationMs else svc.player.duration.coerceAtLeast(0L)
                val positionMs = svc.player.currentPosition
                // Never reset the bar while the driver is dragging it.
                if (!seeking) {
                    // The maximum is at least 1, so a zero duration still gives a valid bar.
                    view.progress.max = durationMs.toInt().coerceAtLeast(1)
                    view.progress.progress = positionMs.toInt()
                    setTextIfChanged(view.position, clock(positionMs))
                }
                // Radio shows the live label in place of a duration.
                setTextIfChanged(
                    view.duration,
                    if (music.optBoolean("radio")) getString(R.string.radio_live) else clock(durationMs)
                )
            }
        }
    }

    fun showStartClock(minimal: Boolean) {
        val start = findViewById<FrameLayout>(R.id.startClock)
        // A new black frame is inserted under the rest of the start screen on every call, 44 dp
        // below its top, leaving room for the thin bar.
        val live = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        start.addView(
            live,
            0,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                topMargin = (44 * resources.displayMetrics.density).toInt()
            },
        )
        start.setBackgroundColor(Color.BLACK)
        startBar(true)

        // The start photos play in name order.
        val names = assets.list("startshow").orEmpty().also { it.sort() }.asList()
        // The show loads its pictures from the asset names. Its count comes from the number of
        // files, and its interval from the saved photo interval.
        val show = PhotoShow(live, { null }, StartShowBitmapLoader(this, names), minimal)
        show.follow(
            JSONObject()
                .put("count", names.size)
                .put("interval", getSharedPreferences("link", MODE_PRIVATE).getInt("photosInterval", 8))
                .put("version", 1),
        )
        if (!show.running) {
            show.running = true
            if (show.count > 0) show.next()
        }
        findViewById<View>(R.id.startClose).setOnClickListener(CloseStartClickListener(this, show, start, live))
        start.setOnLongClickListener(StartScreenLongClickListener(this))
        start.cancelTween()
        startClosing = false
        start.visibility = View.VISIBLE
        // The full start screen fades in over 900 ms. The minimal one appears at once.
        if (!minimal) {
            start.alpha = 0f
            val tween = start.tween()
            tween.alpha(1f)
            tween.setDuration(900L)
            tween.end = null
            tween.start()
        } else {
            start.alpha = 1f
        }
        // The dot is reset, then set again from the current connection.
        startDot.hide()
        showStartDot(service?.connected == true)
    }

    fun showStartDot(linked: Boolean) {
        // The start dot updates only while the start clock is visible.
        if (findViewById<View>(R.id.startClock).visibility != View.VISIBLE) return
        val wasLinked = startDot.linked
        startDot.show(linked)
        // Close the start screen shortly after the link comes up.
        if (linked && wasLinked != true) handler.postDelayed(closeStartClock, 1500)
        if (!linked) handler.removeCallbacks(closeStartClock)
    }

    fun signIcon(res: Int, color: Int): ImageSpan {
        // mutate() gives this span its own drawable, so the tint does not spread to other uses of
        // the same resource. The icon is 1.2 times the status text size.
        val d = getDrawable(res)!!.mutate()
        d.setTint(color)
        val px = (statusLine.textSize * 1.2f).toInt()
        d.setBounds(0, 0, px, px)
        return ImageSpan(d, ImageSpan.ALIGN_BOTTOM)
    }

    // Sizes the mileage digits to fill their parent right of the left toolbar and
    // below the top row, keeping a 12dp margin on the far sides.
    fun sizeMileage() {
        // Returns until the parent has a size. The parent's layout listener calls it again after
        // layout.
        val anchor = mileageView.parent as? View ?: return
        val surface = anchor.height
        val surfaceW = anchor.width
        if (surface <= 0 || surfaceW <= 0) return
        val dp = resources.displayMetrics.density
        val rect = IntArray(2)
        anchor.getLocationInWindow(rect)
        // Left edge 10dp past the left toolbar, top edge 6dp below the top row.
        // mileageSizePercent caps the digits' height as a share of the parent.
        val barEdges = edgesIn(toolbarLeft, rect)
        // Without the left toolbar, the digits start 14 dp in. Without the top row, they start 12
        // dp down.
        val leftEdge = if (barEdges != null) barEdges[2] + (10 * dp).toInt() else (14 * dp).toInt()
        val topEdges = edgesIn(topRow, rect)
        val topEdge = if (topEdges != null) topEdges[3] + (6 * dp).toInt() else (12 * dp).toInt()
        val margin = (12 * dp).toInt()
        // With no text yet, "88" is measured in its place.
        val text = mileageView.text.toString().ifEmpty { "88" }
        val mp = mileageView.paint
        val probe = Paint(mp).apply { textSize = 100f }
        val mb = Rect()
        probe.getTextBounds(text, 0, text.length, mb)
        val capH = max(1, -mb.top)          // cap height at text size 100
        val inkW = max(1, mb.width())       // ink width at text size 100
        // Example: a parent 600 px tall at 70% allows 420 px. A top edge of 100 and a 24 px margin
        // leave 476 px, so 420 applies. With a cap height of 72 at size 100, byHeight is about
        // 583. With an ink width of 110 the digits come to about 641 px, within a 900 px width
        // limit, so 583 stays.
        val maxHpx = min(surface * mileageSizePercent / 100f,
            (surface - topEdge - margin).toFloat()) // size slider, capped by the room below the top row
        val maxWpx = (surfaceW - leftEdge - margin).toFloat()
        val byHeight = maxHpx * 100f / capH
        // When the height-based size would be too wide, the width limit sets the size instead.
        // Never below 10 px.
        val txt = (if (byHeight * inkW / 100f > maxWpx) maxWpx * 100f / inkW else byHeight).coerceAtLeast(10f)
        // setTextSize only when the size drifts by more than a pixel
        if (abs(mileageView.textSize - txt) > 1f) mileageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txt)
        probe.textSize = txt
        probe.getTextBounds(text, 0, text.length, mb)             // fresh after sizing
        // Shift so the glyph ink, not the font box, starts at the margins.
        val up = -probe.fontMetrics.ascent
        // The ascent-to-ink gap is taken away, so the top of the ink, not the top of the font box,
        // sits at the top margin.
        mileageView.translationY = -(up + mb.top)
        mileageView.translationX = -mb.left.toFloat()
        val lp = mileageView.layoutParams as FrameLayout.LayoutParams
        if (lp.leftMargin != leftEdge || lp.topMargin != topEdge) {
            lp.leftMargin = leftEdge; lp.topMargin = topEdge; lp.marginStart = leftEdge
            mileageView.layoutParams = lp
        }
    }

    /** Size one tile's label/value/unit in pixels to fit the tile less a 16dp inset. */
    fun sizeObdTile(i: Int) {
        val value = obdValues.getOrNull(i) ?: return
        val label = obdLabels[i]
        val unit = obdUnits[i]
        val dp = resources.displayMetrics.density
        // 16 dp is taken from each side length, and a tile without room is left unsized.
        val availW = obdTileW - 16 * dp
        val availH = obdTileH - 16 * dp
        if (availW <= 0f || availH <= 0f) return
        // Widths are measured at text size 100, so 100 times the room divided by a width gives the
        // size that fits. The value is measured bold, as it is drawn.
        val m = android.graphics.Paint().apply { textSize = 100f }
        val labelW = m.measureText(label.text.toString())
        val unitW = m.measureText(unit.text.toString())
        m.typeface = android.graphics.Typeface.DEFAULT_BOLD
        val valueW = m.measureText(value.text.toString())
        val valueSize = (if (obdBeside) {
            // Value and unit side by side: the unit at a quarter of the value's
            // size plus a 6dp gap, capped by the height.
            val widthPct = availW * 100f / (valueW + 0.25f * unitW + 6 * dp).coerceAtLeast(1f) // value + unit gap, pct
            // Example: 300 px of room above and below gives 300 / 1.525 ≈ 197 px, unless the width
            // allows less.
            min(availH / 1.5250001f, widthPct)
        } else {
            // Value alone fills the width, capped by the height.
            min(availH / 1.8000001f, availW * 100f / valueW.coerceAtLeast(1f))
        }).coerceIn(20f * dp, 400f * dp)
        val labelSize = min(0.22f * valueSize, availW * 100f / labelW.coerceAtLeast(1f))
            .coerceIn(10f * dp, 36f * dp)
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueSize)
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize)
        // Beside the value, the unit is a quarter of the value's size. Stacked, it matches the
        // label.
        unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (obdBeside) valueSize * 0.25f else labelSize)
    }

    /** Scale [toolbar]'s image buttons, between 55% and full size, so the
     *  stacked buttons fit in [availWidth] px. Skips buttons already sized. */
    fun sizeToolbar(toolbar: LinearLayout, availWidth: Int) {
        val dp = resources.displayMetrics.density
        val buttons = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>()
        // Hidden buttons don't count, except the navigation ones
        val counted = buttons.filter {
            it.visibility != View.GONE || it === navStop || it === navReroute || it === navVoice
        }
        // Full-size length in dp: padding plus each button and its gap
        var idealDp = 24
        // Example: five counted 56 dp buttons need 24 + 5 × 66 = 354 dp. 300 px at density 2 is
        // 150 dp, so the scale would be 0.42, which is raised to 0.55, giving buttons of 56 × 0.55
        // × 2 ≈ 61 px.
        for (button in counted) idealDp += (if (button === navStop) 64 else 56) + 10
        val scale = (availWidth / dp / idealDp).coerceIn(0.55f, 1f)
        for (child in buttons) {
            // navStop is larger than the other buttons
            val px = ((if (child === navStop) 64 else 56) * scale * dp).toInt()
            val bp = child.layoutParams as LinearLayout.LayoutParams
            // Buttons already at the target height are skipped, so repeated calls do not relayout.
            if (bp.height == px) continue
            bp.width = px
            bp.height = px
            // The first button gets no top margin. The others get a gap scaled like the buttons.
            bp.topMargin = if (child === buttons.first()) 0
                           else (10 * scale * dp).toInt()
            child.layoutParams = bp
            val pad = ((if (child === navStop) 16 else 14) * scale * dp).toInt()
            child.setPadding(pad, pad, pad, pad)
        }
    }

    fun sizeToolbars(availWidth: Int) { sizeToolbar(toolbar, availWidth); sizeToolbar(toolbarLeft, availWidth) }

    /** Draws [view] at half resolution into an ImageView laid over it in the
     *  decor; null if the view has no size or the picture fails. */
    fun snapshotOver(view: View): ImageView? {
        if (view.width <= 0 || view.height <= 0) return null
        val bmp = try {
            // Half width and height in RGB_565 use an eighth of the memory of a full ARGB_8888
            // copy. Example: 1280 by 720 becomes 640 by 360. A failed allocation returns null.
            android.graphics.Bitmap.createBitmap(view.width / 2, view.height / 2,
                android.graphics.Bitmap.Config.RGB_565)
        } catch (t: Throwable) { return null }
        try {
            // The canvas is scaled by one half, so the whole view fits the smaller bitmap.
            android.graphics.Canvas(bmp).apply { scale(0.5f, 0.5f); view.draw(this) }
        } catch (t: Throwable) { cycleLog("picture failed: $t"); bmp.recycle(); return null }
        return ImageView(this).apply {
            setImageBitmap(bmp)
            scaleType = ImageView.ScaleType.FIT_XY   // stretch back to the view's size
            val loc = IntArray(2)
            view.getLocationInWindow(loc)
            (window.decorView as ViewGroup).addView(this,
                FrameLayout.LayoutParams(view.width, view.height).apply { leftMargin = loc[0]; topMargin = loc[1] })
        }
    }

    fun startBar(show: Boolean) {
        // translationZ lifts the top row above the start screen. Hiding the bar only restores the
        // mirror switch.
        topRow.translationZ = if (show) 60f else 0f
        if (show) dashFrame?.visibility = View.INVISIBLE
        if (!show) {
            findViewById<View>(R.id.mirrorSwitch).visibility = View.VISIBLE
            return
        }
        // Until connected, the status line shows the waiting date, time and car icon.
        if (service == null || !service!!.connected) waitingStatus()
        thinBar = true
        topRow.apply {
            // The thin-bar look is set up here directly, without waiting for applyPanes.
            scaleX = 0.62f
            scaleY = 0.62f
            pivotY = 0f   // scale from the top edge
            alpha = 1f
            (layoutParams as FrameLayout.LayoutParams).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; rightMargin = 0; leftMargin = 0 }
            layoutParams = layoutParams
            centreTopRow()
        }
    }

    fun toggleMute() {
        service ?: return
        val muted = service?.state?.optJSONObject("music")?.optBoolean("muted") == true
        // Sends the opposite of the state's current mute flag. A missing flag counts as not muted,
        // so the command is "mute".
        service?.music(if (muted) "unmute" else "mute") {}
    }

    /** Runs [render] with a randomly chosen enter animation on [view]; the fade
     *  variant renders only once the view has faded out. */
    fun transition(view: View, render: () -> Unit) {
        view.cancelTween()   // stop any running tween
        // Slide distances: the view's own size, or the screen's while unmeasured
        val offWidth = view.width.toFloat().takeIf { it > 0f }
            ?: resources.displayMetrics.widthPixels.toFloat()
        val offHeight = view.height.toFloat().takeIf { it > 0f }
            ?: resources.displayMetrics.heightPixels.toFloat()
        // nextInt(0..7) includes both ends, so each of the eight cases is picked with the same
        // chance.
        when (Random.nextInt(0..7)) {
            0 -> { // grow in from 60%
                render()
                view.alpha = 0f; view.scaleX = 0.6f; view.scaleY = 0.6f
                transitionSettle(view).start()
            }
            1 -> { // shrink in from 140%
                render()
                view.alpha = 0f; view.scaleX = 1.4f; view.scaleY = 1.4f
                transitionSettle(view).start()
            }
            2 -> { // fade in place
                render()
                view.alpha = 0f
                transitionSettle(view).start()
            }
            // Only this case delays render, for the 225 ms fade-out, before FadeInAfter runs. All
            // other cases render at once and then animate from the new start values.
            3 -> { // fade out, render, fade back in
                val tween = view.tween()
                tween.alpha(0f)
                tween.setDuration(225L)
                tween.end = FadeInAfter(render, view)
                tween.start()
            }
            4 -> { // slide in from the right
                render()
                view.translationX = offWidth
                transitionSettle(view).start()
            }
            5 -> { // slide in from the left
                render()
                view.translationX = -offWidth
                transitionSettle(view).start()
            }
            6 -> { // rise from below
                render()
                view.translationY = offHeight
                transitionSettle(view).start()
            }
            else -> { // drop from above
                render()
                view.translationY = -offHeight
                transitionSettle(view).start()
            }
        }
    }

    /** While [mirrorTurned], rotates the mirror a quarter turn counter-clockwise
     *  about the view's centre, swapping its axes to fill the w×h view. */
    // Without a size, the mirror is turned using the view's current measured size.
    fun turnMirror(w: Int = mirrorView.width, h: Int = mirrorView.height) {
        // Nothing is done without a size.
        if (w <= 0 || h <= 0) return
        val m = android.graphics.Matrix()
        // Unturned, the identity matrix clears any earlier rotation.
        if (mirrorTurned) {
            val cx = w / 2f
            val cy = h / 2f
            // Example for a 1200 by 540 view: x is scaled by 0.45 and y by about 2.22 around the
            // centre, then turned by -90°, so the tall picture fills the wide view.
            m.postScale(h.toFloat() / w, w.toFloat() / h, cx, cy)
            m.postRotate(-90f, cx, cy)
        }
        mirrorView.setTransform(m)
    }

    /** Status chip while waiting: date, time and the car icon; hides the zoom
     *  and mirror buttons. */
    fun waitingStatus() {
        // ClockView's zone and offset, falling back to the device zone
        val zone = ClockView.zone
        // With no clock zone set, the device zone is used. The saved phone offset is added to the
        // current time.
        val tz = zone ?: java.util.TimeZone.getDefault()
        val epochMs = System.currentTimeMillis() + ClockView.offsetMs
        setTextIfChanged(statusLine, SpannableStringBuilder().apply {
            // date and time each follow the system format, in the clock's zone
            append(android.text.format.DateFormat.getMediumDateFormat(this@CarActivity).apply { this.timeZone = tz }.format(java.util.Date(epochMs)))
            append("  ")
            append(android.text.format.DateFormat.getTimeFormat(this@CarActivity).apply { this.timeZone = tz }.format(java.util.Date(epochMs)))
            append("   ")
            val start = length
            append("c")   // placeholder under the icon span
            setSpan(signIcon(R.drawable.ic_car, 0xFFFFD600.toInt()),
                start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        })
        // The accent background is cleared, so a leftover reroute or weak-link chip style does not
        // stay.
        if (chipHighlighted) {
            chipHighlighted = false
            statusLine.setBackgroundResource(R.drawable.card)
        }
        statusLine.visibility = View.VISIBLE
        // The zoom buttons and the mirror switch are hidden while waiting.
        for (id in intArrayOf(R.id.zoomIn, R.id.zoomOut, R.id.mirrorSwitch))
            findViewById<View>(id).visibility = View.GONE
    }

    // A list row: one-line title, optional dim subtitle, clickable when [link] is set.
    fun ytRow(title: String, meta: String, link: String?): LinearLayout =

        LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val dp = resources.displayMetrics.density
        setPadding((12 * dp).toInt(), (10 * dp).toInt(), (12 * dp).toInt(), (10 * dp).toInt())
        // The pressed state and the click exist only for rows with a link. Without meta, the row
        // has only the title.
        if (link != null) setBackgroundResource(android.R.drawable.list_selector_background)
        addView(TextView(this@CarActivity).apply { text = title; textSize = 20f; maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END; setTextColor(androidx.core.content.ContextCompat.getColor(this@CarActivity, R.color.text)) })
        if (meta.isNotEmpty()) addView(TextView(this@CarActivity).apply { text = meta; textSize = 14f; maxLines = 1; setTextColor(androidx.core.content.ContextCompat.getColor(this@CarActivity, R.color.text_dim)) })
        if (link != null) setOnClickListener(CarActivityPlayListener(this@CarActivity, link, 1))
    }

    fun zoom(d: Int) {

        // Clamp prevents zooming into invalid range.
        map.renderer.zoom = (map.renderer.zoom + d).coerceIn(3, 18)

        // Zoom is clamped between 3 and 18, one step above the 17 that recenter uses while
        // navigating.
        map.invalidate()
    }

    fun mapPanned() { CarActivityLambda(this, 17)() }
    fun mapRotated() { CarActivityLambda(this, 18)() }
    fun backToDash() = CarActivityClickListener(this, 37).onClick(toDash)
    fun closeLooking() = CarActivityClickListener(this, 31).onClick(null)
    fun toggleTiles() = CarActivityClickListener(this, 12).onClick(null)
    fun toggleLayoutMenu() = CarActivityClickListener(this, 33).onClick(null)
    fun checkForUpdate() = CarActivityClickListener(this, 28).onClick(updateButton)
    fun onUpdateDownloaded(file: Any?, error: Throwable? = null) { CarActivityLambda(this, 8)(file, error) }
    /**
     * The rebuild argument is not read here. CarTaskRunnable task 1 runs the same way either way.
     */
    fun renderObd(rebuild: Boolean) = CarTaskRunnable(this, 1).run()
    fun showPane(mode: String) = pickLayout(mode)
    fun t(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    /**
     * Clearing the problem notifies the service's listeners, so the problem line disappears on the
     * next render.
     */
    fun clearProblem() { service?.lastProblem = null; service?.notifyChanged() }
    // Transport keys: "toggle", "prev", "next" and "mute"; pressLeftKey goes through the left buttons.
    fun pressMusicKey(key: String) =
        CarActivityClickListener(this, when (key) { "toggle" -> 14; "prev" -> 13; "next" -> 16; else -> 5 }).onClick(null)
    /**
     * "prev" and "next" have their own listeners. "toggle" and any other key go to listener 26.
     */
    fun pressLeftKey(key: String) =
        CarActivityClickListener(this, when (key) { "prev" -> 24; "next" -> 25; else -> 26 }).onClick(null)

    // Whether music plays: with phone output the phone's own flag, otherwise the local player's;
    // never without an item.
    fun isMusicPlaying(): Boolean {
        // A missing service, state or music object means not playing.
        val svc = service ?: return false
        val music = svc.state?.optJSONObject("music") ?: return false
        return music.optJSONObject("item") != null &&
            (if (svc.outputPhone) music.optBoolean("playing") else svc.player.playWhenReady)
    }

    // The icon of a guidance step's maneuver (type and modifier as the phone sends them).
    fun iconFor(type: String, modifier: String?): Int = when {
        // Checked in order: arrival first, then a U-turn, then "left" before "right", so a
        // modifier such as "sharp left" gives the left icon.
        type == "arrive" -> R.drawable.ic_destination
        modifier == "uturn" -> R.drawable.ic_recenter
        modifier?.contains("left") == true -> R.drawable.ic_prev
        modifier?.contains("right") == true -> R.drawable.ic_next
        else -> R.drawable.ic_arrow_up
    }

    // Metres as "350 m", "1.2 km" or "12 km"; a missing value (NaN) gives "".
    fun distanceText(m: Double): String = when {
        m.isNaN() -> ""
        // Examples: 347 m gives "350 m". 999.6 m rounds to "1000 m". 1234 m gives "1.2 km" in the
        // device locale. 12,600 m gives "13 km".
        m < 1000 -> "${(m / 10).roundToInt() * 10} m"
        m < 10_000 -> String.format(Locale.getDefault(), "%.1f km", m / 1000)
        else -> "${(m / 1000).roundToInt()} km"
    }

    // Seconds as "12 min" or "1 h 5 min"; a missing value (NaN) gives "".
    fun durationText(s: Double): String {
        if (s.isNaN()) return ""
        // Minutes are rounded before hours are split off. Examples: 3900 s gives "1 h 5 min", and
        // 3570 s rounds to 60 min, so "1 h 0 min".
        val min = (s / 60).roundToInt()
        return if (min < 60) "$min min" else "${min / 60} h ${min % 60} min"
    }
}
