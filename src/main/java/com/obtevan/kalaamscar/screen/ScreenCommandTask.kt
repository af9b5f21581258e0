package com.obtevan.kalaamscar.screen

import org.json.JSONObject

// Sends a command to the phone off the main thread, wakes the poller, and hands the reply
// (or the error text) back on the main thread.
internal class ScreenCommandTask(
    private val service: ScreenService,
    private val path: String,
    private val body: JSONObject,
    private val timeoutMs: Int,
    private val onDone: (String?, String?) -> Any?,
) : Runnable {
    override fun run() {
        var reply: String? = null
        var error: String? = null
        try {
            reply = service.link.request("POST", path, body.toString(), timeoutMs)
        } catch (e: Exception) {
            // Falls back to toString when there is no message, so a failure always yields non-null
            // error text.
            error = e.message ?: e.toString()
            CrashGuard.append(service, "WARN", "command $path failed: $e")
        }
        // Bumped on success and on failure, before the poke, so the next poll sees a newer
        // generation.
        service.commandGen.incrementAndGet()
        service.poke.offer(Unit)
        service.main.post { onDone(reply, error) }
    }
}
