/*
 * Each instance handles one of five clock buttons chosen by classId: 0 switches white, 1 switches
 * smooth, 2 advances the design, 3 switches playing, and any other value switches hud. Every
 * branch follows the same order. It changes the ClockView property, saves the new value under that
 * property's own preferences key and stamps clockButtonsAt. It then relabels all five buttons
 * through CarActivity.labelClockButtons and restarts their fade. apply() updates the in-memory
 * preferences at once and writes to disk in the background, so a reread in the same run sees the
 * new value.
 */
package com.obtevan.kalaamscar.screen

import android.content.SharedPreferences
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.obtevan.myandroidauto.ClockView

/**
 * One of the clock mode buttons: change the setting on the clock, save it, refresh the
 * buttons and let them fade again.
 */
class ClockButtonListener(
    private val clockView: ClockView,
    private val preferences: SharedPreferences,
    private val activity: CarActivity,
    private val button1: TextView,
    private val button2: TextView,
    private val button3: TextView,
    private val button4: TextView,
    private val button5: TextView,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (classId) {
            0 -> {
                // The saved value is read back from the view after the change, so the stored flag
                // matches what the clock now shows.
                clockView.white = !clockView.white
                    preferences.edit().putBoolean("clockWhite", clockView.white).apply()
                    // The timestamp is set before labelClockButtons and fadeClockButtons run, so both see
                    // this click's time.
                    activity.clockButtonsAt = SystemClock.elapsedRealtime()
                    CarActivity.labelClockButtons(
                        button1,
                        clockView,
                        button2,
                        button3,
                        button4,
                        button5,
                        activity
                    )
                    activity.fadeClockButtons()
            }

            1 -> {
                clockView.smooth = !clockView.smooth
                preferences.edit().putBoolean("clockSmooth", clockView.smooth).apply()
                activity.clockButtonsAt = SystemClock.elapsedRealtime()
                CarActivity.labelClockButtons(
                    button1,
                    clockView,
                    button2,
                    button3,
                    button4,
                    button5,
                    activity
                )
                activity.fadeClockButtons()
            }

            2 -> {
                // The design only counts up here; whatever ClockView.design holds afterwards is
                // what gets saved, for example 2 becomes 3 and "clockDesign" stores 3.
                clockView.design += 1
                preferences.edit().putInt("clockDesign", clockView.design).apply()
                activity.clockButtonsAt = SystemClock.elapsedRealtime()
                CarActivity.labelClockButtons(
                    button1,
                    clockView,
                    button2,
                    button3,
                    button4,
                    button5,
                    activity
                )
                activity.fadeClockButtons()
            }

            3 -> {
                // Playing is stored under "clockPlaying", so it carries over to the next time the
                // preferences are read.
                clockView.playing = !clockView.playing
                preferences.edit().putBoolean("clockPlaying", clockView.playing).apply()
                activity.clockButtonsAt = SystemClock.elapsedRealtime()
                CarActivity.labelClockButtons(
                    button1,
                    clockView,
                    button2,
                    button3,
                    button4,
                    button5,
                    activity
                )
                activity.fadeClockButtons()
            }

            else -> {
                clockView.hud = !clockView.hud
                // Besides the flag, the view itself is mirrored horizontally about its pivot while
                // hud is on, and restored to normal scale when it is off.
                clockView.scaleX = if (clockView.hud) -1f else 1f
                preferences.edit().putBoolean("clockHud", clockView.hud).apply()
                activity.clockButtonsAt = SystemClock.elapsedRealtime()
                CarActivity.labelClockButtons(
                    button1,
                    clockView,
                    button2,
                    button3,
                    button4,
                    button5,
                    activity
                )
                activity.fadeClockButtons()
            }
        }
    }
}
