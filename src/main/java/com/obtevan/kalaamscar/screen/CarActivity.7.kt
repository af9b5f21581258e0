package com.obtevan.kalaamscar.screen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.ClockView
import com.obtevan.myandroidauto.SplashView
import com.obtevan.myandroidauto.nav.TileMapView
import java.util.TimeZone

class CarActivity : Activity(), ScreenService.Listener {

    val connection = ConnectionListener(this)

    lateinit var content: LinearLayout
    lateinit var mapPane: View
    lateinit var musicBar: View
    lateinit var musicPane: View
    lateinit var map: TileMapView
    lateinit var motion: MapMotion

    var obdHud = false
    lateinit var toolbar: LinearLayout
    lateinit var toolbarLeft: LinearLayout
    lateinit var leftPlayPause: ImageButton
    lateinit var leftPrev: ImageButton
    lateinit var leftNext: ImageButton
    lateinit var music: List<MusicViews>
    lateinit var noticeBanner: TextView
    var cardsShown = false

    lateinit var turnBanner: LinearLayout
    lateinit var turnIcon: ImageView
    lateinit var turnDistance: TextView
    lateinit var turnCue: TextView
    lateinit var navBar: View
    lateinit var speedBadge: TextView
    lateinit var statusLine: TextView
    lateinit var miniTurn: View
    lateinit var turnChip: View
    lateinit var turnChipIcon: ImageView
    lateinit var turnChipText: TextView
    lateinit var pinField: EditText
    lateinit var navText: TextView
    lateinit var navAction: Button
    lateinit var navSecondary: Button
    lateinit var navStop: ImageButton
    lateinit var navVoice: ImageButton
    lateinit var navReroute: ImageButton
    lateinit var toggleCards: ImageButton
    lateinit var toolbarMute: ImageButton
    lateinit var toolbarVolume: ImageButton
    lateinit var updateButton: ImageButton
    lateinit var volumePanel: View
    lateinit var tilesPanel: View
    lateinit var tilesRow: LinearLayout
    lateinit var volumeBar: SeekBar
    lateinit var volumeText: TextView
    lateinit var connectPanel: View
    lateinit var mileageView: TextView

    lateinit var problemText: TextView
    lateinit var address: EditText
    var obdButtonsAt = 0L
    /** The car mirror strip and its floating button. */
    lateinit var mirrorBar: LinearLayout
    lateinit var mirrorScroll: LinearLayout
    lateinit var mirrorFab: ImageButton
    lateinit var mirrorPlay: ImageButton
    val fabDrag = FabDragListener(this)
    val mirrorItems = ArrayList<View>()
    var mirrorItemSize = 0
    var mirrorItemGap = 0

    lateinit var mirrorPane: FrameLayout
    lateinit var mirrorView: TextureView
    lateinit var mirrorStatus: TextView
    lateinit var mirrorWeak: TextView

    fun setUp() {
        setContentView(R.layout.activity_car)
        content = findViewById(R.id.content)
        mapPane = findViewById(R.id.mapPane)
        musicBar = findViewById(R.id.musicBar)
        // The map pin is converted again on every layout of the content.
        content.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            ScreenActivity.convertMapPinToPane(
                this, content, noAuto = false,
            )
        }
        toolbar = findViewById(R.id.toolbar)
        toolbarLeft = findViewById(R.id.toolbarLeft)
        leftPlayPause = findViewById(R.id.leftPlayPause)
        leftPrev = findViewById(R.id.leftPrev)
        leftNext = findViewById(R.id.leftNext)
        mapPane.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutMap() }
        leftPrev.setOnClickListener {
            // A null player counts as "cannot skip", because only an explicit true passes this
            // check.
            if (currentPlayer()?.canPrev != true) return@setOnClickListener
            // Only the provider registered for APP is told, and the current shuffle state goes
            // with the command.
            providerByPkg[com.obtevan.kalaamscar.app.APP]?.onControl("prev", mapOf("shuffle" to shuffleOn))
        }
        leftNext.setOnClickListener {
            if (currentPlayer()?.canNext != true) return@setOnClickListener
            providerByPkg[com.obtevan.kalaamscar.app.APP]?.onControl("next", mapOf("shuffle" to shuffleOn))
        }
        // The HUD setting lives in the "link" preferences and is off by default.
        obdHud = getSharedPreferences("link", MODE_PRIVATE).getBoolean("obdHud", false)
        val hud = findViewById<TextView>(R.id.obdHud)
        setUpObdShowHud(hud, this)
        hud.setOnClickListener {
            obdHud = !obdHud
            // apply() writes in the background, while the in-memory flag changes at once.
            getSharedPreferences("link", MODE_PRIVATE).edit().putBoolean("obdHud", obdHud).apply()
            setUpObdShowHud(hud, this)
        }
        // One tap handler for the whole OBD pane.
        val obdTap = View.OnClickListener { showPane(if (isPanePlaying()) "music" else "map") }
        obdPane.setOnClickListener(obdTap)
        obdGrid.setOnClickListener(obdTap)
        findViewById<View>(R.id.obdStatus).setOnClickListener(obdTap)
        obdGrid.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> paint() }
        // elapsedRealtime is monotonic, so this timestamp is unaffected by changes to the wall
        // clock.
        obdButtonsAt = SystemClock.elapsedRealtime()
        findViewById<View>(R.id.obdPrev).setOnClickListener { steerHead("prev") }
        findViewById<View>(R.id.obdNext).setOnClickListener { steerHead("next") }
        findViewById<View>(R.id.obdPlayPause).setOnClickListener { steerHead("toggle") }
        leftPlayPause.setOnClickListener {
            setKeys("toggle")
        }

        musicPane = findViewById(R.id.musicPane)
        // Snapshot each control's size so the row can be rescaled when its width changes.
        val controlsRow = findViewById<LinearLayout>(R.id.paneControls)
        // These are the inflated layout values, captured before any layout pass. Each entry holds
        // width, height, marginStart, marginEnd and paddingLeft, in that order.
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
        controlsRow.addOnLayoutChangeListener { _, l, _, r, _, ol, _, or, _ ->
            if (or - ol <= 0 || r - l == or - ol) return@addOnLayoutChangeListener
            // The float division is needed because integer division would round most ratios to 0
            // or 1. The scale is the new width over the previous width, and it is applied to the
            // sizes snapshotted at setup. For example, 800 px growing to 1000 px gives 1.25, so a
            // 48 px control becomes 60 px.
            val scale = (r - l).toFloat() / (or - ol)
            for (i in controlSnaps.indices) {
                val child = controlsRow.getChildAt(i)
                val snap = controlSnaps[i]
                val lp = child.layoutParams as LinearLayout.LayoutParams
                // toInt() truncates, so 45 px at scale 1.1 (49.5) becomes 49 px.
                lp.width = (snap[0] * scale).toInt()
                lp.height = (snap[1] * scale).toInt()
                lp.marginStart = (snap[2] * scale).toInt()
                lp.marginEnd = (snap[3] * scale).toInt()
                // Start and end padding both take the scaled left padding from the snapshot, so
                // each control stays horizontally symmetric.
                child.setPaddingRelative(
                    (snap[4] * scale).toInt(),
                    child.paddingTop,
                    (snap[4] * scale).toInt(),
                    child.paddingBottom,
                )
                child.requestLayout()
            }
        }
        // Both id arrays list the same roles in the same order: art, title, artist, progress,
        // position, duration, prev, play/pause, next, mute, volume, map. Adding a role means
        // extending both arrays at the same index.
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
        updateButton.setOnClickListener { checkForUpdate(this) }
        volumePanel = findViewById(R.id.volumePanel)
        tilesPanel = findViewById(R.id.tilesPanel)
        findViewById<View>(R.id.tilesClose).setOnClickListener { tilesPanel.visibility = View.GONE }
        tilesRow = findViewById(R.id.tilesRow)
        volumeBar = findViewById(R.id.volumeBar)
        volumeText = findViewById(R.id.volumeText)
        connectPanel = findViewById(R.id.connectPanel)
        mileageView = findViewById(R.id.mileage)

        mirrorPane = findViewById(R.id.mirrorPane)
        mirrorView = findViewById(R.id.mirrorView)
        mirrorStatus = findViewById(R.id.mirrorStatus)
        mirrorWeak = findViewById(R.id.mirrorWeak)
        mirrorView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, w: Int, h: Int) = Unit
            // Stop the mirror before the texture goes away, so nothing keeps drawing into it.
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                stopMirror()
                return true
            }
            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
        // Car mirror toolbar: transport buttons, a thin divider, then one button per look.
        val dp = resources.displayMetrics.density
        // At a density of 2.0 this is 128 px per button and a 20 px gap.
        val sz = (64 * dp).toInt()
        val gap = (10 * dp).toInt()
        mirrorBar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        mirrorItemSize = sz
        mirrorItemGap = gap
        // The order here is the order of the strip: prev, play/pause, next, the divider, then one
        // button per look.
        mirrorItems.add(setUpMirrorToolbarRound(this, dp, R.drawable.ic_prev, false) { setKeys("prev") })
        // The play button is kept in its own field as well as in the list, so it can be reached
        // without searching mirrorItems.
        mirrorPlay = setUpMirrorToolbarRound(this, dp, R.drawable.ic_play, true) { setKeys("toggle") }
        mirrorItems.add(mirrorPlay)
        mirrorItems.add(setUpMirrorToolbarRound(this, dp, R.drawable.ic_next, false) { setKeys("next") })
        // The divider is the one plain View in the strip and is tagged "line".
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
        // Each look button passes its name, such as "map" or "cycle", to mirrorLook.
        for ((icon, name) in looks) {
            mirrorItems.add(setUpMirrorToolbarRound(this, dp, icon, false) { mirrorLook(name) })
        }
        mirrorFab = setUpMirrorToolbarRound(this, dp, R.drawable.ic_arrow_up, false) { toggleMirrorBar() }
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
            val pad = (8 * dp).toInt(); setPadding(pad, pad, pad, pad - gap)
        }
        mirrorPane.addView(
            mirrorScroll,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START,
            ),
        )
        // The FAB is added after mirrorScroll, so the FrameLayout draws it above the strip. It is
        // not part of mirrorItems.
        mirrorPane.addView(mirrorFab, FrameLayout.LayoutParams(sz, sz, Gravity.TOP or Gravity.START))
        mirrorFab.setOnTouchListener(fabDrag)
        // Both mirrorPane layout listeners run on each layout, in the order they were added: the
        // FAB is placed first, then the mirror is fitted.
        mirrorPane.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeMirrorFab() }
        findViewById<View>(R.id.mirrorSwitch).setOnClickListener { switchMirror() }

        for (id in listOf(R.id.toggleMusic, R.id.barMap, R.id.paneMap, R.id.obdToBoth, R.id.obdToMap, R.id.obdToMusic)) findViewById<View>(id)?.visibility = View.GONE
        mirrorView.setOnTouchListener { _, event -> mirrorTouch(event) }
        mirrorPane.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitMirror() }

        listOf("both" to R.id.obdToBoth, "map" to R.id.obdToMap, "music" to R.id.obdToMusic).forEach { (mode, id) ->
            findViewById<View>(id).setOnClickListener { showPane(mode) }
        }

        (mileageView.parent as View).addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitMileage() }
        problemText = findViewById(R.id.problemText)
        // Long-pressing the status or the problem line clears the last error.
        val forgetProblem = View.OnLongClickListener { clearProblem(); true }
        statusLine.setOnLongClickListener(forgetProblem)
        problemText.setOnLongClickListener(forgetProblem)
        address = findViewById(R.id.address)
        toolbarVolume.setOnClickListener { toggleVolumePanel() }
        findViewById<View>(R.id.volumeDown).setOnClickListener { stepVolume(-1) }
        findViewById<View>(R.id.volumeUp).setOnClickListener { stepVolume(1) }
        volumeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user set the volume. Progress set from code is ignored, so it
                // does not feed back into setVolume.
                if (fromUser) setVolume(progress)
            }
            override fun onStartTrackingTouch(seek: SeekBar) = Unit
            override fun onStopTrackingTouch(seek: SeekBar) = Unit
        })
        map.setOnUserPan { mapPanned() }
        map.setOnUserRotate { mapRotated() }
        navBar.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutNavBar() }
        findViewById<View>(R.id.zoomIn).setOnClickListener { zoom(1) }
        findViewById<View>(R.id.zoomOut).setOnClickListener { zoom(-1) }
        findViewById<View>(R.id.recenter).setOnClickListener { recenter() }
        toggleCards.setOnClickListener {
            cardsShown = !cardsShown
            getSharedPreferences("link", MODE_PRIVATE).edit().putBoolean("cards", cardsShown).apply()
            applyCards()
        }
        toolbarMute.setOnClickListener { setKeys("mute") }
        findViewById<View>(R.id.toggleMusic).setOnClickListener { showPane("music") }

        navAction.setOnClickListener { closeDrawer() }
        navSecondary.setOnClickListener { onNavSecondary() }
        navStop.setOnClickListener { stopNav() }
        navVoice = findViewById(R.id.navVoice)
        navVoice.setOnClickListener { toggleVoice() }
        navReroute = findViewById(R.id.navReroute)
        navReroute.setOnClickListener { reroute() }

        music.forEach { views ->
            views.title.isSelected = true       // marquee
            views.art.setOnClickListener { onStateChange() }
            views.playPause.setOnClickListener { setKeys("toggle") }
            views.prev.setOnClickListener { setKeys("prev") }
            views.next.setOnClickListener { setKeys("next") }
            views.mute.setOnClickListener { setKeys("mute") }
            views.volume.setOnClickListener { toggleVolumePanel() }
            views.map.setOnClickListener { showPane("map") }
            // Seek when the user lets go of the slider.
            views.progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) = Unit
                override fun onStartTrackingTouch(seek: SeekBar) = Unit
                override fun onStopTrackingTouch(seek: SeekBar) {
                    seekTo(views, seek.progress)
                }
            })
        }

        findViewById<View>(R.id.connect).setOnClickListener { connect() }
        findViewById<View>(R.id.manualToggle).setOnClickListener { toggleManual() }
        // Returning false leaves the editor action unconsumed, so the keyboard's default behaviour
        // still runs.
        address.setOnEditorActionListener { _, actionId, _ ->
            false
        }
        findViewById<View>(R.id.wifiSettings).setOnClickListener { openWifiSettings() }

        val svc = Intent(this, ScreenService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(this, svc) else startService(svc)
        bindService(svc, connection, 1)
        val prefs = getSharedPreferences("link", MODE_PRIVATE)
        address.setText(prefs.getString("manual", ""))
        pinField.setText(prefs.getString("pin", ""))
        pinField.setOnEditorActionListener { _, _, _ -> false }
        // Ask for location only once.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && !prefs.getBoolean("askedGps", false)) {
            prefs.edit().putBoolean("askedGps", true).apply()
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 7)
        }
        // Cards are shown unless the user has turned them off.
        cardsShown = prefs.getBoolean("cards", true)
        applyCards()
        // Restore the clock's saved time zone and offset.
        val clockPrefs = getSharedPreferences("link", MODE_PRIVATE)
        // An empty saved zone is treated like no saved zone, and the current zone is left as it
        // is. An ID that TimeZone does not recognise resolves to GMT.
        clockPrefs.getString("clockTz", null)?.takeIf { it.isNotEmpty() }?.let {
            ClockView.zone = TimeZone.getTimeZone(it)
        }
        // With no saved offset, the clock runs with no offset.
        ClockView.offsetMs = clockPrefs.getLong("clockOffset", 0L)
        findViewById<View>(R.id.lookingClose).setOnClickListener { closeLooking() }
        showStartClock(true)

        // Show the splash once per process.
        val root = findViewById<ViewGroup>(android.R.id.content)
        // The flag is static, so it survives a recreated activity within the same process. It is
        // set before the view is added.
        if (!SplashView.shown) {
            SplashView.shown = true
            // The splash is added last and fills the root, so it covers everything inflated above.
            root.addView(SplashView(root.context), ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            ))
        }
    }
}
