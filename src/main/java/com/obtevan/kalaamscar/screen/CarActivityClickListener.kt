/*
 * One click listener serves many views, and the classId fixed at construction picks the action a
 * click runs on the CarActivity. Most branches flip shared fields of the activity (showMap,
 * showMusic, showObd, voiceOn, timestamps, tilesPanel visibility) and then call applyPanes, render
 * or a fade helper to redraw from them. Service commands go through activity.service with safe
 * calls, so they do nothing while no service is attached. Slow work runs off the main thread: the
 * YT Music list on its own Thread, and the update download on Io.executor with a future whose
 * callback returns on the main executor. The layout menu branch stores its popup in
 * activity.layoutMenu, so the next click on it dismisses that popup instead of building another.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.obtevan.myandroidauto.Io
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.PopupWindow
import org.json.JSONObject

/**
 * One listener serves many views; classId picks the action: 0-29 the toolbar, map, music, connect
 * and clock buttons, 30-36 volume, start screen, OBD and layout menu, and any other id the "dash" layout.
 */
internal class CarActivityClickListener(private val activity: CarActivity, private val classId: Int) : View.OnClickListener {
	override fun onClick(v: View?) {
		when (this.classId) {
			0 -> {
				// Cancelling the pending hideTiles runnable first keeps it from firing later on a
				// panel that was closed by hand.
				activity.handler.removeCallbacks(activity.hideTiles)
				activity.tilesPanel.visibility = View.GONE
			}

			1 -> this.activity.zoom(+1)
			2 -> this.activity.zoom(-1)
			3 -> this.activity.recenter(true)
			4 -> {
				this.activity.cardsShown = !this.activity.cardsShown
				// The new value is stored under "cards" in the "link" preferences before
				// applyCards redraws from the field.
				this.activity.getSharedPreferences("link", Context.MODE_PRIVATE).edit()
					.putBoolean("cards", this.activity.cardsShown).apply()
				this.activity.applyCards()
			}

			5 -> this.activity.toggleMute()
			6 -> {
				this.activity.showMusic = !this.activity.showMusic
				// Turning music off forces the map on, so the two panes are never both hidden
				// here; for example, showMusic true and showMap false becomes showMusic false and
				// showMap true, and OBD is cleared in every case.
				if (!this.activity.showMusic) this.activity.showMap = true
				this.activity.showObd = false
				this.activity.applyPanes()
			}

			7 -> {
				activity.service?.send("/nav/start")
			}

			8 -> {
				activity.service?.send("/nav/clear")
			}

			9 -> {
				activity.service?.send("/nav/stop")
			}

			10 -> {
				this.activity.voiceOn = !this.activity.voiceOn
				// elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so
				// the stored tap time stays comparable.
				this.activity.voiceTappedAt = SystemClock.elapsedRealtime()
				this.activity.showVoice()
				val s = this.activity.service
				if (s != null) {
					// The service's voiceOff is kept as the inverse of voiceOn; when voice goes
					// off, stopping speech is posted to the service's main handler rather than run
					// here.
					s.voiceOff = !this.activity.voiceOn
					if (s.voiceOff) s.main.post { s.speech?.stop(s) }
				}
				activity.service?.send(
					"/cmd",
					JSONObject().put("action", "voice").put("value", this.activity.voiceOn)
				)
			}

			11 -> {
				// The request time is set and render runs before the request is sent, so the
				// screen can change without waiting for the reply.
				this.activity.rerouteAskedAt = SystemClock.elapsedRealtime()
				this.activity.render()
				// A failed request shows a note for a few seconds.
				activity.service?.send("/nav/reroute") { reply, error -> CarActivityLambda(activity, 11)(reply, error) }
			}

			12 -> {
				val s = this.activity.service
				if (s != null) {
					// Acts as a toggle: an open panel is closed, otherwise its content is rebuilt
					// from the current service state.
					if (this.activity.tilesPanel.visibility == View.VISIBLE) {
						this.activity.handler.removeCallbacks(this.activity.hideTiles)
						this.activity.tilesPanel.visibility = View.GONE
					} else {
						// Tiles from the service state
						val tiles = s.state?.optJSONArray("tiles")
						this.activity.tilesRow.removeAllViews()
						var made = 0
						if (tiles != null) {
							for (i in 0..<tiles.length()) {
								val t = tiles.getJSONObject(i).optString("title")
								// Untitled tiles are skipped, but each button keeps its index into
								// the service array; titles "A", "", "C" give two buttons with
								// indices 0 and 2.
								if (t.isEmpty()) continue
								val b = Button(this.activity)
								b.text = t
								b.textSize = 20f
								b.setTextColor(ContextCompat.getColor(this.activity, R.color.text))
								b.isAllCaps = false
								b.maxLines = 2
								b.setBackgroundResource(R.drawable.card)
								b.backgroundTintList =
									ResourcesCompat.getColorStateList(
										this.activity.resources,
										R.color.accent,
										this.activity.theme
									)
								val d = this.activity.resources.displayMetrics.density
								// Sizes are in dp scaled by density; at density 2.0 a tile is 360
								// by 220 px with a 24 px end margin.
								val lp = LinearLayout.LayoutParams((180 * d).toInt(), (110 * d).toInt())
								lp.marginEnd = (12 * d).toInt()
								b.layoutParams = lp
								b.setOnClickListener(CarActivityTileClickListener(s, i, this.activity))
								this.activity.tilesRow.addView(b)
								made++
							}
						}
						// The label goes INVISIBLE and keeps its space, while an empty row goes
						// GONE and collapses.
						this.activity.findViewById<View>(R.id.tilesLabel).visibility =
							if (made > 0) View.VISIBLE else View.INVISIBLE
						this.activity.tilesRow.visibility = if (made > 0) View.VISIBLE else View.GONE

						// YT Music list, showing a loading row until it is filled
						val ytList = this.activity.findViewById<LinearLayout>(R.id.ytList)
						ytList.removeAllViews()
						// The loading row is a placeholder; ytList is handed to the loader below
						// so it can fill the list.
						ytList.addView(this.activity.ytRow(this.activity.getString(R.string.loading), "", null))
						this.activity.findViewById<View>(R.id.ytLabel).visibility = View.VISIBLE
						this.activity.findViewById<View>(R.id.ytScroll).visibility = View.VISIBLE
						this.activity.tilesPanel.visibility = View.VISIBLE
						this.activity.handler.removeCallbacks(this.activity.hideTiles)
						// The earlier timer is removed first, so only one auto-hide, 20 s from
						// now, stays pending.
						this.activity.handler.postDelayed(this.activity.hideTiles, 20000)

						// Keep the panel open while the YT list is scrolled
						this.activity.findViewById<View>(R.id.ytScroll)
							.setOnScrollChangeListener(CarActivityScrollListener(this.activity))
						// Load the YT Music list in the background
						Thread(YouTubeListLoader(s, this.activity, ytList, made)).start()
					}
				}
			}

			13 -> activity.service?.music("prev") { }
			14 -> {
				val s = this.activity.service
				if (s != null) {
					// With no music item in the service state there is nothing to pause or resume,
					// so a hint toast is shown; otherwise isMusicPlaying picks pause or resume,
					// and render runs in both cases.
					val m = s.state?.optJSONObject("music")
					val it = m?.optJSONObject("item")
					if (it == null) Toast.makeText(
						this.activity,
						R.string.nothing_playing_hint,
						Toast.LENGTH_SHORT
					).show()
					else if (this.activity.isMusicPlaying()) s.music("pause") { } else s.music(
						"resume"
					) { }
					this.activity.render()
				}
			}

			15 -> activity.service?.music("prev") { }
			16 -> activity.service?.music("next") { }
			17 -> this.activity.toggleMute()
			18 -> this.activity.showVolume()
			19 -> {
				this.activity.showMap = !this.activity.showMap
				if (!this.activity.showMap) this.activity.showMusic = true
				this.activity.showObd = false
				this.activity.applyPanes()
			}

			20 -> this.activity.connectByHand()
			21 -> {
				val row = this.activity.findViewById<View>(R.id.manualRow)
				val show = row.visibility != View.VISIBLE
				row.visibility = if (show) View.VISIBLE else View.GONE
				// When the row is hidden, the soft keyboard is closed through the row's window
				// token.
				if (!show) {
					val imm =
						this.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
					imm.hideSoftInputFromWindow(row.windowToken, 0)
				}
			}

			// If starting the Wi-Fi settings screen throws, the exception is swallowed and the
			// click does nothing.
			22 -> try {
				activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
			} catch (_: Exception) {
			}

			23 -> activity.service?.music("next") { }
			// These forward to the left-pane buttons so their own listeners do the work.
			24 -> this.activity.leftPrev.performClick()
			25 -> this.activity.leftNext.performClick()
			26 -> this.activity.leftPlayPause.performClick()
			27 -> {
				val s = this.activity.service
				if (s != null) {
					val m = s.state?.optJSONObject("music")
					val it = m?.optJSONObject("item")
					if (it == null) Toast.makeText(
						this.activity,
						R.string.nothing_playing_hint,
						Toast.LENGTH_SHORT
					).show()
					else if (this.activity.isMusicPlaying()) s.music("pause") { } else s.music(
						"resume"
					) { }
					this.activity.render()
				}
			}

			28 -> {
				val s = this.activity.service
				if (s != null) {
					Toast.makeText(
						this.activity,
						R.string.update_downloading,
						Toast.LENGTH_SHORT
					).show()
					// Download on the IO executor, report back on the main thread
					val future = SettableFuture.create<Any?>()
					Io.executor.execute {
						try {
							future.set(s.downloadUpdate())
						} catch (e: Throwable) {
							future.setException(e)
						}
					}
					Futures.addCallback(future, object : FutureCallback<Any?> {
						override fun onSuccess(result: Any?) {
							activity.onUpdateDownloaded(result)
						}

						override fun onFailure(t: Throwable) {
							activity.onUpdateDownloaded(null, t)
						}
					}, ContextCompat.getMainExecutor(this.activity))
				}
			}

			29 -> {
				this.activity.clockButtonsAt = SystemClock.elapsedRealtime()
				this.activity.fadeClockButtons()
			}
			30 -> activity.showVolume()
			31 -> activity.showStartClock(false)
			32 -> { activity.obdButtonsAt = SystemClock.elapsedRealtime(); activity.fadeObdButtons() }
			33 -> {
				// With a menu already open, the click only dismisses it and returns.
				activity.layoutMenu?.let { it.dismiss(); return }
				val d = activity.resources.displayMetrics.density
				val pad = (10 * d).toInt()
				// Horizontal pill of round icon buttons.
				val menu = LinearLayout(activity).apply {
					orientation = LinearLayout.HORIZONTAL
					gravity = Gravity.TOP
					background = GradientDrawable().apply {
						cornerRadius = 24 * d
						setColor(0xB31A1F26.toInt()); setStroke((1 * d).toInt(), 0x33FFFFFF)
					}
					setPadding(pad, 0, 0, pad)
				}
				val teal = ContextCompat.getColor(activity, R.color.accent)
				// The play button is kept in activity.menuPlay.
				val play = activity.roundButton(d, R.drawable.ic_play, teal, "Play or pause", TopRowAction(activity))
				activity.menuPlay = play
				val buttons = listOf(
					activity.roundButton(d, R.drawable.ic_prev, 0xFF3A454E.toInt(), "Previous") { CarActivityLambda(activity, 27)(it) },
					play,
					activity.roundButton(d, R.drawable.ic_next, 0xFF3A454E.toInt(), "Next") { CarActivityLambda(activity, 28)(it) }
				)
				activity.showProgress()
				val layouts = listOf(
					"dash" to (R.drawable.ic_dashboard to "Dashboard"),
					"cycle" to (R.drawable.ic_cycle to "Layout slideshow"),
					"both" to (R.drawable.ic_layout_both to "Map + audio"),
					"map" to (R.drawable.ic_map to "Only map"),
					"music" to (R.drawable.ic_library to "Only audio"),
					"obd" to (R.drawable.ic_gauge to "Only OBD"),
					"clock" to (R.drawable.ic_clock to "Clock"),
					"photos" to (R.drawable.ic_photo to "Photos"),
					"mirror" to (R.drawable.ic_mirror to "Mirror Screen"),
				).map { (layout, spec) ->
					val (icon, label) = spec
					// The current layout is tinted teal; "cycle" is also teal while the service
					// state says "cycle", even if shownLayout names a single layout.
					val tint = when {
						layout == activity.shownLayout -> teal
						layout == "cycle" && (activity.service?.state?.optString("layout") == "cycle") -> teal
						else -> 0xFF3A454E.toInt()
					}
					activity.roundButton(d, icon, tint, label, PickLayoutAction(activity, layout))
				}
				// The menu drops down below the switch: buttons, a thin divider and the layout choices
				// in one column; if they don't fit, each group wraps into extra columns.
				val switch = activity.findViewById<View>(R.id.mirrorSwitch)
				val abs = IntArray(2); switch.getLocationOnScreen(abs)
				// Space below the switch less a 16 dp margin; at d = 2 on a 1080 px tall screen,
				// with the switch at y 100 and 80 px high, avail = 1080 - 100 - 80 - 32 = 868,
				// slot = 136, maxRows = (868 - 20) / 136 = 6.
				val avail = activity.resources.displayMetrics.heightPixels - abs[1] - switch.height - (16 * d).toInt()
				val slot = (58 * d).toInt() + pad
				// The floor of 1 keeps chunked from getting a size of zero, which it rejects.
				val maxRows = ((avail - pad) / slot).coerceAtLeast(1)
				fun addColumn(items: List<View>): LinearLayout =
					LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }.also { column ->
						menu.addView(column, LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
						).apply { rightMargin = pad })
						items.forEach { column.addView(it, LinearLayout.LayoutParams(
							(58 * d).toInt(), (58 * d).toInt()
						).apply { topMargin = pad }) }
					}
				// One column needs both the row count and the pixel height, with 15 dp for the
				// divider, to fit; in the example above 12 items exceed 6 rows, so the buttons
				// take one column and the nine layouts take columns of 6 and 3.
				if (buttons.size + layouts.size <= maxRows && (buttons.size + layouts.size) * slot + (15 * d).toInt() + pad <= avail) {
					val column = addColumn(buttons)
					View(activity).apply { setBackgroundColor(0x66FFFFFF) }.also { divider ->
						column.addView(divider, LinearLayout.LayoutParams(
							(40 * d).toInt(), if (d >= 1) d.toInt() else 1
						).apply { topMargin = (12 * d).toInt(); bottomMargin = (2 * d).toInt(); gravity = Gravity.CENTER_HORIZONTAL })
					}
					layouts.forEach { column.addView(it, LinearLayout.LayoutParams(
						(58 * d).toInt(), (58 * d).toInt()
					).apply { topMargin = pad }) }
				} else {
					// Fallback for small screens: each group wraps into columns of at most maxRows.
					for (group in listOf(buttons, layouts)) group.chunked(maxRows).forEach { addColumn(it) }
				}
				menu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
				// The popup is focusable, and with a transparent background and outside touches
				// enabled, a tap outside dismisses it.
				val popup = PopupWindow(menu, menu.measuredWidth, menu.measuredHeight, true).apply {
					setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); isOutsideTouchable = true
					setOnDismissListener { switch.visibility = View.VISIBLE; MenuDismissListener(activity, switch).onDismiss() }
				}
				activity.layoutMenu = popup
				// The x offset lines up the menu's right edge with the switch's right edge, 4 dp
				// below it.
				popup.showAsDropDown(switch, switch.width - menu.measuredWidth, (4 * d).toInt())
				// closeLayoutMenu is scheduled 6 s after opening.
				activity.handler.postDelayed(activity.closeLayoutMenu, 6000)
			}
			34 -> { activity.obdButtonsAt = SystemClock.elapsedRealtime(); activity.fadeObdButtons() }
			// Each tap moves the volume by 10 in that direction.
			35 -> activity.nudgeVolume(-10)
			36 -> activity.nudgeVolume(+10)
			else -> activity.pickLayout("dash")
		}
	}
}
