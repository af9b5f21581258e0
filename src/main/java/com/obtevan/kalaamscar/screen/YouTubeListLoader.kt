package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray

internal class YouTubeListLoader(
    val service: ScreenService,
    val activity: CarActivity,
    val ytList: LinearLayout,
    val value: Int
): Runnable {
    override fun run() {
        // Fetch the YouTube library, then render it on the main thread.
        val kids = try {
            // Any failure leaves kids null, which YouTubeListFiller handles like an empty list.
            JSONArray(service.link.request("GET", "/browse?parent=youtube", null, 5_000))
        } catch (e: Exception) { null }
        activity.runOnUiThread(YouTubeListFiller(activity, ytList, kids, value))
    }
}

internal class YouTubeListFiller(
    val activity: CarActivity,
    val ytList: LinearLayout,
    val kids: JSONArray?,
    val value: Int
): Runnable {
    override fun run() {
        // Render the YouTube shortcuts (or report an empty/failed load) on the main thread.
        if (activity.tilesPanel.visibility == View.VISIBLE) {
            ytList.removeAllViews()
            var count = 0
            if (kids != null) for (i in 0 until kids.length()) {
                val o = kids.getJSONObject(i)
                val id = o.optString("id")
                // Entries without the "yt|" prefix are skipped and not counted.
                if (!id.startsWith("yt|")) continue
                // Example: "yt|abc123|x" becomes "youtu.be/abc123".
                val link = "youtu.be/" + id.removePrefix("yt|").substringBefore('|')
                // A blank or generic title falls back to the short link.
                val title = o.optString("title").takeUnless { it.isBlank() || it == "YouTube" }
                // Without a title the link is the main line and the second line stays empty, so it
                // isn't shown twice.
                ytList.addView(activity.ytRow(
                    title ?: link, if (title == null) "" else link, id
                ))
                count++
            }
            // With value 0 an empty result closes the whole panel with a toast; otherwise only the
            // YouTube section is hidden.
            if (count == 0) {
                if (value == 0) { activity.tilesPanel.visibility = View.GONE
                    Toast.makeText(activity, R.string.no_tiles, Toast.LENGTH_LONG).show()
                } else {
                    activity.findViewById<View>(R.id.ytLabel).visibility = View.GONE
                    activity.findViewById<View>(R.id.ytScroll).visibility = View.GONE
                }
            }
        }
    }
}
