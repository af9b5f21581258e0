/*
 * Dispatches by classId across three call shapes over one shared CarActivity. With no argument, it
 * looks up, builds or attaches views, or runs an action and returns Unit. With one argument, it
 * handles a pane or button. With two arguments, it takes a result pair from an update, a touch, a
 * note or a reroute. Branches share the activity's handler, timestamps and views. Case 6 builds
 * sibling instances with classIds 4 and 5 and hands them to DashGrid, so those run later through
 * the one-argument form.
 */
package com.obtevan.kalaamscar.screen

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

import org.json.JSONObject

/** Lambdas of CarActivity, dispatched by classId. */
internal class CarActivityLambda(
    private val activity: CarActivity,
    private val classId: Int
) : () -> Any?, (Any?) -> Any?, (Any?, Any?) -> Any? {
    /**
     * Any classId without its own branch here falls to the else branch, including ids meant for
     * the other call shapes, and builds the dashboard close dot.
     */
    override fun invoke(): Any? {
        when (this.classId) {
            0 -> return this.activity.findViewById<ImageView>(R.id.obdDot)
            1 -> {
                this.activity.applyPanes()
                return Unit
            }
            2 -> return this.activity.findViewById<FrameLayout>(R.id.clockPane)
            3 -> {
                // The view is created hidden and is not attached here; whoever calls this decides
                // where it goes.
                val v = View(this.activity).apply {
                    setBackgroundColor(-16052462)
                    visibility = View.GONE
                }
                return v
            }
            6 -> {
                val f = this.activity.resources.displayMetrics.density
                // Both callbacks are new instances over the same activity: classId 4 answers
                // highlight queries and classId 5 handles section taps.
                val g = DashGrid(this.activity).apply {
                    setBackgroundColor(-16052462)
                    setCornerColour(-16052462)
                    setHighlight(
                        CarActivityLambda(
                            activity = this@CarActivityLambda.activity,
                            classId = 4
                        )
                    )
                    setOnSection(
                        CarActivityLambda(
                            activity = this@CarActivityLambda.activity,
                            classId = 5
                        )
                    )
                }
                this.activity.dashFrame = g.frame
                // INVISIBLE rather than GONE keeps the frame's layout space while the start clock
                // covers the screen.
                if (this.activity.findViewById<View>(R.id.startClock).visibility == View.VISIBLE) {
                    g.frame.visibility = View.INVISIBLE
                }
                // Requires content to already sit in a ViewGroup parent; otherwise this cast
                // throws before anything is added.
                val r2 = this.activity.content.parent as ViewGroup
                // The 44dp top margin keeps the grid below the dashBar, which is exactly dashBarHeight
                // tall; at density 2 that is 88px.
                val dashBarHeight = (f * 44.0f).toInt()
                // Each insert index is recomputed after the previous insert, stacking grid above
                // content, frame above grid and dashBar above frame; with content at 0 that gives
                // 1, 2 and 3.
                val gridIndex = r2.indexOfChild(this.activity.content) + 1
                r2.addView(
                    g,
                    gridIndex,
                    FrameLayout.LayoutParams(-1, -1).apply {
                        topMargin = dashBarHeight
                    })
                r2.addView(
                    g.frame,
                    r2.indexOfChild(g) + 1,
                    FrameLayout.LayoutParams(-1, -1).apply {
                        topMargin = dashBarHeight
                    })
                // The dashBar is detached first because addView throws when a view still has a
                // parent.
                val oldParent = this.activity.dashBar.parent
                if (oldParent is ViewGroup) oldParent.removeView(this.activity.dashBar)
                r2.addView(
                    this.activity.dashBar,
                    r2.indexOfChild(g.frame) + 1,
                    FrameLayout.LayoutParams(-1, dashBarHeight, 48)
                )
                return g
            }
            7 -> {
                // Car badge centred over the map pane.
                val badge = TextView(this.activity).apply {
                    setTextColor(-1)
                    textSize = 15.0f
                    gravity = 17
                    // At density 2, padPx is 20, so padding is 40px left and right and 20px top
                    // and bottom, and the corner radius is 60px.
                    val padPx = (10 * resources.displayMetrics.density).toInt()
                    setPadding(padPx * 2, padPx, padPx * 2, padPx)
                    background = GradientDrawable().apply {
                        cornerRadius = 30 * resources.displayMetrics.density
                        setColor(-870703322)
                    }
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_car, 0, 0, 0)
                    compoundDrawablePadding = padPx
                    visibility = View.GONE
                }
                (this.activity.mapPane as ViewGroup).addView(badge, FrameLayout.LayoutParams(-2, -2, 17))
                return badge
            }
            10 -> return this.activity.findViewById<LinearLayout>(R.id.obdGrid)
            11 -> return this.activity.findViewById<TextView>(R.id.obdMessage)
            12 -> return this.activity.findViewById<View>(R.id.obdPane)
            // Null when the service is not available, so callers must accept a missing link.
            13 -> return this.activity.service?.link
            // The supplier re-runs classId 13 on each call, so PhotoShow sees the current link
            // rather than the one present at construction.
            14 -> return PhotoShow(
                this.activity.findViewById<FrameLayout>(R.id.photosPane),
                { CarActivityLambda(activity = this.activity, classId = 13)() as PhoneLink? },
                null,
                true
            )
            16 -> return LinkDot(this.activity, this.activity.findViewById<View>(R.id.screenDot))
            // Cases 17 and 18 do the same thing: both only stop following.
            17 -> {
                this.activity.following = false
                return Unit
            }
            18 -> {
                this.activity.following = false
                return Unit
            }
            20 -> {
                // Removing the pending fold before reposting restarts the 6s timer, so repeated
                // taps keep the bar open and only the last tap's timer fires.
                this.activity.leftPrev.performClick()
                this.activity.handler.removeCallbacks(this.activity.foldMirrorBar)
                this.activity.handler.postDelayed(this.activity.foldMirrorBar, 6000L)
                return Unit
            }
            21 -> {
                this.activity.leftPlayPause.performClick()
                this.activity.handler.removeCallbacks(this.activity.foldMirrorBar)
                this.activity.handler.postDelayed(this.activity.foldMirrorBar, 6000L)
                return Unit
            }
            22 -> {
                this.activity.leftNext.performClick()
                this.activity.handler.removeCallbacks(this.activity.foldMirrorBar)
                this.activity.handler.postDelayed(this.activity.foldMirrorBar, 6000L)
                return Unit
            }
            23 -> {
                // Fold/unfold the mirror bar.
                this.activity.showMirrorBar(this.activity.mirrorScroll.visibility != View.VISIBLE)
                return Unit
            }
            // Same as case 16, but bound to the start dot instead of the screen dot.
            25 -> return LinkDot(this.activity, this.activity.findViewById<View>(R.id.startDot))
            else -> {
                // Builds the close dot that returns to the dashboard; its stroke is 1px per
                // density unit.
                val f = this.activity.resources.displayMetrics.density
                val dot = TextView(this.activity).apply {
                    text = "\u2715"
                    textSize = 18.0f
                    gravity = 17
                    setTextColor(-855638017)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(1293557542)
                        setStroke((f * 1).toInt(), 1308622847)
                    }
                    contentDescription = "Dashboard"
                    visibility = View.GONE
                    setOnClickListener { this@CarActivityLambda.activity.backToDash() }
                }
                val r2 = this.activity.content.parent as ViewGroup
                // Insert below the start clock when it is present, else on top.
                val idx = r2.indexOfChild(this.activity.findViewById<View>(R.id.startClock)).takeIf { it >= 0 }
                    ?: r2.childCount
                // At density 2 the dot is 68px square, 8px from the top and 140px from the right.
                val sizePx = (34 * f).toInt()
                val topPx = (4 * f).toInt()
                val rightPx = (70 * f).toInt()
                r2.addView(
                    dot,
                    idx,
                    FrameLayout.LayoutParams(sizePx, sizePx, 8388661).apply {
                        topMargin = topPx
                        rightMargin = rightPx
                    })
                return dot
            }
        }
    }

    /**
     * Any classId without its own branch falls to the else branch, which acts as the next button.
     */
    override fun invoke(view: Any?): Any? {
        when (this.classId) {
            // Returns a colour int to highlight the pane, or null for no highlight; only obdPane
            // can get one, and missing state, obd or tiles all give null.
            4 -> {
                // Red highlight on the OBD pane while any tile is breached.
                val pane = view as View
                val state = this.activity.service?.state
                if (state != null && pane == this.activity.obdPane) {
                    val obd = state.optJSONObject("obd")
                    val tiles = obd?.optJSONArray("tiles")
                    if (tiles != null) {
                        for (i in 0 until tiles.length()) {
                            // Stops at the first breached tile; a tile that is not an object or
                            // lacks the flag counts as not breached.
                            if (tiles.optJSONObject(i)?.optBoolean("breached") == true) {
                                return -44462
                            }
                        }
                    }
                }
                return null
            }
            5 -> {
                val v = view as View
                // Panes are matched by equality against the activity's fields; photos has no field
                // here, so it is matched by view id, and any other view is ignored.
                when (v) {
                    this.activity.mapPane -> this.activity.pickLayout("map")
                    this.activity.musicPane -> this.activity.pickLayout("music")
                    this.activity.obdPane -> this.activity.pickLayout("obd")
                    this.activity.clockPane ->
                        this.activity.pickLayout("clock")
                    else -> {
                        if (v.id == R.id.photosPane) this.activity.pickLayout("photos")
                    }
                }
                return Unit
            }
            27 -> {
                // The cast only checks the type; it throws if the view is not an ImageButton.
                view as ImageButton
                this.activity.leftPrev.performClick()
                // Restarts the 6s auto-close of the layout menu, as the mirror bar buttons do with
                // foldMirrorBar.
                this.activity.handler.removeCallbacks(this.activity.closeLayoutMenu)
                this.activity.handler.postDelayed(this.activity.closeLayoutMenu, 6000L)
                return Unit
            }
            else -> {
                view as ImageButton
                this.activity.leftNext.performClick()
                this.activity.handler.removeCallbacks(this.activity.closeLayoutMenu)
                this.activity.handler.postDelayed(this.activity.closeLayoutMenu, 6000L)
                return Unit
            }
        }
    }

    /**
     * Two-argument results; any classId without its own branch is treated as a reroute reply.
     */
    override fun invoke(v1: Any?, v2: Any?): Any? {
        when (this.classId) {
            8 -> {
                // Hand a downloaded update to the package installer.
                val outApk = v1 as File?
                val err = v2 as Throwable?
                val context: Context = this.activity
                // A null file means the download failed: the error's message is shown if there is
                // one, otherwise the generic update_failed string.
                if (outApk == null) {
                    val message = err?.message ?: context.getString(R.string.update_failed)
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                } else {
                    // The authority string must match a FileProvider declared for the app; the
                    // read grant lets the installer open the file through the content URI.
                    val uri = FileProvider.getUriForFile(context, "com.obtevan.kalaamscar.screen.updates", outApk)
                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(
                        uri,
                        "application/vnd.android.package-archive"
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Starting the installer can fail, for example when no activity handles the
                    // intent; that is reported with the same toast.
                    try {
                        context.startActivity(intent)
                    } catch (_: Exception) {
                        Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show()
                    }
                }
                return Unit
            }
            9 -> {
                // Show the phone's touch error briefly, at most once every 3s.
                val s = v1 as String?
                v2 as String?
                val json = if (s != null) {
                    try {
                        JSONObject(s)
                    } catch (_: Exception) {
                        null
                    }
                } else null
                val reason = json?.let {
                    // "ok" defaults to true, so a reply without it counts as success and gives no
                    // reason.
                    if (it.optBoolean("ok", true)) null else it.optString("error")
                }
                val now = SystemClock.elapsedRealtime()
                // Throttled on touchHintAt: with touchHintAt 10000, a reply at 12500 is dropped
                // and one at 13001 is shown.
                if (reason != null && reason.isNotBlank() && now - this.activity.touchHintAt > 3000L) {
                    this.activity.touchHintAt = now
                    this.activity.mirrorStatus.text = reason
                    this.activity.mirrorStatus.visibility = View.VISIBLE
                    this.activity.handler.postDelayed(
                        {
                            // The hide only runs if the text is unchanged, so an older timer does
                            // not hide a newer message.
                            if (this.activity.mirrorStatus.text.toString() == reason) {
                                this.activity.mirrorStatus.visibility = View.GONE
                            }
                        },
                        3000L
                    )
                }
                return Unit
            }
            15 -> {
                val s = v1 as String?
                val fallback = v2 as String?
                val json = if (s != null) {
                    try {
                        JSONObject(s)
                    } catch (_: Exception) {
                        null
                    }
                } else null
                // A blank or missing note, or unparseable JSON, falls back to the second argument;
                // for example {"note":""} with fallback "x" shows "x".
                val toastNote = json?.optString("note")?.ifBlank { null } ?: fallback
                if (toastNote != null && toastNote.isNotBlank()) Toast.makeText(
                    this.activity,
                    toastNote,
                    Toast.LENGTH_LONG
                ).show()
                return Unit
            }
            else -> {
                // The phone could not reproduce the route — say so.
                v1 as String?
                if ((v2 as String?) != null) {
                    // Clears the pending reroute request and shows the note for 5s from now, then
                    // redraws.
                    this.activity.rerouteAskedAt = 0L
                    this.activity.rerouteNote =
                        this.activity.getString(R.string.reroute_failed_phone)
                    this.activity.rerouteNoteUntil = SystemClock.elapsedRealtime() + 5000L
                    this.activity.render()
                }
                return Unit
            }
        }
    }
}
