package com.obtevan.kalaamscar.screen

import android.app.Activity
import android.app.AlertDialog
import android.os.Build
import android.os.SystemClock
import android.text.InputType
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obtevan.kalaamscar.R
import com.obtevan.myandroidauto.ClockView
import org.json.JSONObject

@Suppress("DEPRECATION")
class CarActivity : Activity(), ScreenService.Listener {
    val screenDot by lazy { findViewById<LinkDot>(R.id.screenDot) }
    val photoShow by lazy { findViewById<PhotoShow>(R.id.photoShow) }
    val toDash by lazy { findViewById<TextView>(R.id.toDash) }
    var service: ScreenService? = null
    var showObd = false
    var showDash = false
    var showClock = false
    var showPhotos = false
    var shownLayout: String? = null
    var clockView: ClockView? = null
    var thinBar = false
    var startClosing = false
    var seenBye = 0
    var pinDialog: AlertDialog? = null
    var pinTriedAt = 0L
    lateinit var content: LinearLayout
    lateinit var connectPanel: View
    var dashOnStartDone = false
    var lastObdBeepAt = 0L
    var lastMileageBeepAt = 0L
    lateinit var mileageView: TextView
    lateinit var problemText: TextView
    lateinit var updateButton: ImageButton
    lateinit var music: List<MusicViews>
    lateinit var musicPane: View
    lateinit var volumePanel: View
    lateinit var volumeBar: SeekBar
    lateinit var volumeText: TextView
    lateinit var toolbarMute: ImageButton
    var volumeDragging = false
    var localVolumeAt = 0L
    var shownVolume = -1
    var phoneShown = false
    var phoneSound: JSONObject? = null
    var bothSince: String? = null
    var cycleAt = 0L
    var mileageSizePercent = 0
    lateinit var mirrorPane: FrameLayout
    lateinit var mirrorStatus: TextView
    lateinit var mirrorWeak: TextView
    var mirrorBar: LinearLayout? = null
    var mirrorShowing = false
    var mirrorPlayer: MirrorPlayer? = null
    var mirrorSurface: Surface? = null
    var dashKey: String? = null
    override fun render() {
        val s = service
        // A new bye from the service brings the start clock back unless it is already up.
        if (s != null) {
            val bye = s.byeCount
            // seenBye starts at 0, so any non-zero count from the service counts as new.
            if (bye != seenBye) {
                seenBye = bye
                if (findViewById<View>(R.id.startClock).visibility != View.VISIBLE) {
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
                transition(content.parent as View) { connectPanel.visibility = panelVisibility }
            } else {
                connectPanel.visibility = panelVisibility
            }
        }
        updateButton.visibility = if (s != null && s.updateVersion > 0) View.VISIBLE else View.GONE
        // Why it is not connected.
        val problem = s?.lastProblem
        problemText.visibility = if (!problem.isNullOrBlank() && !connected) View.VISIBLE else View.GONE
        // A null problem becomes "" so the old text clears.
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
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val pin = box.text.toString().trim()
                    s.link.pin = pin
                    pinTriedAt = SystemClock.elapsedRealtime()
                    s.saveLink(s.link.host, s.link.port, pin, "")
                    t(R.string.pin_retry)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> TheGrandSearch() }
                .setOnDismissListener { pinDialog = null }
                .show()
            box.requestFocus()
        }
        // Everything below needs a service and a state; without them the views keep their last
        // values.
        if (s == null) return
        val state = s.state ?: return
        val chosen = state.optString("layout", "both")
        // While bothSince holds the first layout seen, the screen stays on "both";
        // any other layout from the phone ends that.
        if (bothSince == "") bothSince = chosen
        val sinceBoth = bothSince
        if (sinceBoth != null && chosen != sinceBoth) bothSince = null
        var shown = if (bothSince == null) chosen else "both"
        // Any layout other than "cycle" clears cycleAt to 0.
        if (shown == "cycle") shown = cycleLayout(state) else cycleAt = 0L
        applyLayout(shown)
        // A way back to Dash on the other layouts, unless the phone is cycling them.
        val offered = s.connected && shownLayout != null
            && shownLayout != "dash" && chosen != "cycle"
        toDash.visibility = if (offered) View.VISIBLE else View.GONE
        (toDash.layoutParams as FrameLayout.LayoutParams).apply {
            val right = ((if (thinBar) 6 else 70) * resources.displayMetrics.density).toInt()
            val top = ((if (thinBar) 5 else 4) * resources.displayMetrics.density).toInt()
            // Right and top margins both depend only on thinBar, so checking the right margin is
            // enough. With density 2, the thin bar gives 12 px right and 10 px top; otherwise 140
            // px and 8 px.
            if (rightMargin != right) {
                rightMargin = right
                topMargin = top
                toDash.layoutParams = this
            }
        }
        val lower = shownLayout in listOf("obd", "clock", "music", "photos", "dash")
        if (showDash) {
            // dashSections may change dashKey; panes are laid out again only when it differs.
            val before = dashKey
            dashSections()
            // A new set of dash sections needs the panes laid out again.
            if (dashKey != before) applyPanes()
        }
        // Once connected, start the cycle a single time.
        if (s.connected && !dashOnStartDone) {
            // The flag is set before picking, so the cycle is picked once per activity even though
            // render runs on every update.
            dashOnStartDone = true
            pickLayout("cycle")
        }
        val carLayout = shownLayout in listOf("dash", "photos", "obd", "music")
        // Of the lower layouts, only "clock" is not a car layout, so the link dot and the OBD dot
        // show on the clock layout alone.
        if (lower && s.connected && !carLayout) screenDot.show(!s.weakLink) else screenDot.hide()
        showObdDot(s.connected && lower && !carLayout, state.optJSONObject("obd"))
        // The mirror layout shows the phone's own screen.
        val mirror = shownLayout == "mirror"
        val wantMirror = state.optBoolean("mirror")
        // Pane visibility, the cutout mode and the switch change only on entering or leaving the
        // mirror layout, not on every render.
        if (mirror != mirrorShowing) {
            mirrorShowing = mirror
            mirrorPane.visibility = if (mirror) View.VISIBLE else View.GONE
            if (mirror) {
                transition(mirrorPane) {}
            } else if (shownLayout != null) {
                transition(content) {}
            }
            // While mirroring, the phone's picture may reach into the display cutout.
            if (Build.VERSION.SDK_INT >= 28) {
                // Changes to the window attributes take effect only when the attributes are
                // assigned back to the window.
                window.attributes = window.attributes.also {
                  it.layoutInDisplayCutoutMode = if (mirror) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
               }
            }
            // INVISIBLE rather than GONE keeps the content's size while the mirror covers it.
            content.visibility = if (mirror) View.INVISIBLE else View.VISIBLE
            if (!mirror && mirrorBar != null) showMirrorBar(false)
            findViewById<View>(R.id.mirrorSwitch).visibility = if (mirror) View.GONE else View.VISIBLE
            if (mirror) { mirrorStatus.text = getString(R.string.mirror_waiting); mirrorStatus.visibility = View.VISIBLE }
        }
        // The player is created the first time the mirror layout shows. Its callback moves onto
        // the UI thread before touching views, then passes the on state and size to the service.
        if (mirror && mirrorPlayer == null) mirrorPlayer = MirrorPlayer(
            this, s.link, { s.sendObd(it) },
            { on, w, h ->
                runOnUiThread {
                    if (on) {
                        mirrorSurface = null
                        mirrorPane.visibility = View.GONE
                        mirrorWeak.visibility = View.GONE
                        showMirrorBar(true)
                    } else {
                        mirrorStatus.text = getString(R.string.mirror_waiting)
                        mirrorStatus.visibility = View.VISIBLE
                    }
                    s.askMirrorOn(on, w, h)
                }
            }
        )
        if (mirror && !wantMirror) { mirrorStatus.text = getString(R.string.mirror_waiting); mirrorStatus.visibility = View.VISIBLE }
        // Mirroring runs only when the mirror layout shows, the phone wants mirroring and the link
        // is up; every other case passes false.
        mirrorPlayer?.update(mirror && wantMirror && s.connected, mirrorSurface)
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
        // Defaults to 10 and is clamped to 0..100; the alpha is this divided by 100, so 10 gives
        // 0.1 and 150 gives 1.0.
        val visibility = state.optInt("mileageVisibility", 10).coerceIn(0, 100)
        mileageView.visibility = if (mileage > 0 && visibility > 0
            && !showObd && !showClock && !showPhotos && !kmpl && shownLayout != "mirror") View.VISIBLE else View.GONE
        mileageView.alpha = visibility / 100f
        // A colour of 0 counts as unset and falls back to the theme text colour.
        val colour = state.optInt("mileageColour", 0).takeIf { it != 0 }
            ?: ContextCompat.getColor(this, R.color.text)
        if (mileageView.currentTextColor != colour) mileageView.setTextColor(colour)
        // Beep when the mileage is below the phone's minimum, at most every three seconds.
        val floor = state.optInt("minMileage", 0)
        val nowBeep = SystemClock.elapsedRealtime()
        // A mileage of 0 never beeps; with a minimum of 12, a reading of 11 beeps and 12 does not.
        if (floor > 0 && mileage in 1..<floor) {
            // Both stamps are set together, so this beep also holds back anything timed from
            // lastObdBeepAt, and a recent OBD beep holds this one back.
            if (nowBeep - lastMileageBeepAt >= 3000 && nowBeep - lastObdBeepAt >= 3000) {
                lastMileageBeepAt = nowBeep
                lastObdBeepAt = nowBeep
                Beeper.play(Beeper.MILEAGE)
            }
        }
        // Defaults to 70 and is clamped to 20..70.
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
        // Phone sound takes over only when there is no track or the track is not playing.
        val onPhoneSound = phoneSound?.optBoolean("on") == true
            && (track == null || !musicState.optBoolean("playing"))
        phoneShown = onPhoneSound
        // A blank app name falls back to the generic phone-sound label.
        val titleText = if (onPhoneSound) phoneSound?.optString("app")?.ifBlank { null }
            ?: getString(R.string.phone_sound)
            else track?.optString("title") ?: getString(R.string.nothing_playing)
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
                if (m.art.tag != "phone-sound") {
                    m.art.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    m.art.setImageResource(R.drawable.ic_phone_sound)
                    m.art.tag = "phone-sound"
                }
            } else if (m.art.tag == "phone-sound") {
                m.art.scaleType = m.artScale
                // The tag is set to "" rather than left as "phone-sound", which makes the
                // placeholder checks below redraw the art.
                m.art.tag = ""
            }
            // Placeholder art, the large one on the music pane.
            val isBig = m.root === musicPane
            if (!onPhoneSound) {
                if (track == null) {
                    // The tag records what is drawn: null for the no-track placeholder, a drawable
                    // id for the track placeholder. The image is set only when that changes.
                    if (m.art.tag != null) { m.art.setImageResource(if (isBig) R.drawable.ic_dome else R.drawable.ic_dome_small); m.art.tag = null }
                } else {
                    val want = if (isBig) R.drawable.ic_dome else R.drawable.ic_dome_small
                    if (m.art.tag != want) { m.art.setImageResource(want); m.art.tag = want }
                }
            }
            if (isBig) {
                // The large art is inset by 4% of its height, so 500 px gives 20 px. It is 0
                // before the view has been measured.
                val inset = (m.art.height * 0.04f).toInt()
                if (m.art.paddingLeft != inset) m.art.setPadding(inset, inset, inset, inset)
            }
            // Seeking is off for radio, with no track, and while phone sound shows.
            m.progress.isEnabled = track != null && !radio && !onPhoneSound
            val canPrev = musicState.optBoolean("hasPrev")
            m.prev.isEnabled = canPrev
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
        // While the bar is being dragged, the phone's volume does not overwrite it.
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
        // follow is called when photos show or the state carries photos, and may receive null.
        if (showPhotos || state.has("photos")) photoShow.follow(state.optJSONObject("photos"))
        // Dim the dash at night.
        if (showDash) {
            // At night the clock and photo panes drop to 55% alpha.
            val night = if (state.optJSONObject("nav")?.optBoolean("night") == true) 0.55f else 1f
            clockPane.alpha = night
            findViewById<View>(R.id.photosPane).alpha = night
            dashGrid.invalidate()
        }
        // Remember the photo source and interval the phone sends.
        state.optJSONObject("photos")?.let { p ->
            getSharedPreferences("link", 0).let { sp ->
                val url = p.optString("url")
                // Preferences are written only when the URL or interval differs from the stored
                // one; the interval defaults to 8 on both sides.
                if (url != sp.getString("photosUrl", "") ||
                    p.optInt("interval", 8) != sp.getInt("photosInterval", 8))
                    sp.edit().putString("photosUrl", url)
                        .putInt("photosInterval", p.optInt("interval", 8)).apply()
            }
        }
        renderPhone(state.optJSONObject("phone"), state.optJSONObject("notice"), s.lightMode)
    }
}
