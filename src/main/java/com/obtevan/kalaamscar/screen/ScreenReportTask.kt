package com.obtevan.kalaamscar.screen

import android.util.Log
import org.json.JSONObject

/**
 * Posts a body to {@code /report} and logs any failure instead of throwing. When asked, nudges
 * the poller afterwards.
 */
internal class ScreenReportTask(
    private val service: ScreenService,
    private val body: JSONObject,
    private val wake: Boolean,
) : Runnable {
    override fun run() {
        try {
            service.link.request("POST", "/report", body.toString(), 10_000)
            // The poller is only woken after the report succeeded. A failed report is logged and
            // never wakes it.
            if (wake) service.poke.offer(Unit)
        } catch (e: Exception) {
            Log.w("ScreenService", "Report failed: ${e.message}")
            CrashGuard.append(service, "WARN", "report failed: $e")
        }
    }
}
