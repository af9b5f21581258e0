/*
 * Acts as both a no-argument and a one-string callable for ScreenService. The string form logs a
 * warning. The no-argument form chooses by kind: 0 makes a PhoneLink, 1 downloads an update APK
 * from the phone, and any other kind returns engineRpm. The single-argument constructor uses kind
 * 3, which lands in that last branch.
 */
package com.obtevan.kalaamscar.screen

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class LinkAction(private val service: ScreenService, private val kind: Int) : Function0<Any?>, Function1<String, Any?> {

    constructor(service: ScreenService) : this(service, 3)

    override operator fun invoke(problem: String): Any? = service.log("warn", problem)

    override operator fun invoke(): Any? = when (kind) {
        0 -> PhoneLink(service)
        1 -> {
            // With no base URL this throws before any file is opened.
            val url = service.link.baseUrl ?: throw IOException("Phone not connected")
            val dir = File(service.cacheDir, "updates").apply { mkdirs() }
            val out = File(dir, "update.apk")
            val connection = URL("$url/update/apk?flavor=full").openConnection() as HttpURLConnection
            if (service.link.pin.isNotEmpty()) connection.setRequestProperty("X-Pin", service.link.pin)
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            try {
                // A non-2xx status throws before update.apk is opened, so an earlier download
                // stays in place.
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                connection.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
            } finally { connection.disconnect() }
            out
        }
        else -> service.engineRpm
    }
}
