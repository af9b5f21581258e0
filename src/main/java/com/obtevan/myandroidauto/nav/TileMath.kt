package com.obtevan.myandroidauto.nav

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan

/** Web-Mercator world pixel x at [zoom]: the world is 256·2^zoom px wide, starting at longitude −180. */
fun worldX(lon: Double, zoom: Int): Double = (lon + 180.0) / 360.0 * 256.0 * (1 shl zoom)

/** Web-Mercator world pixel y at [zoom]: 0 at the northern edge, growing southward. */
fun worldY(lat: Double, zoom: Int): Double {
    val rad = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
    return (1 - ln(tan(rad) + 1 / cos(rad)) / PI) / 2 * 256.0 * (1 shl zoom)
}

object TileMath {
    /** The tile's "z/x/y"; the cache puts its style in front. */
    fun key(z: Int, x: Int, y: Int): String = "$z/$x/$y"
}

/** Blocking GET of [url]; throws on a failed connection or a non-2xx reply. */
fun getBytes(url: String): ByteArray {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 5_000; conn.readTimeout = 15_000
    try {
        if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
        return conn.inputStream.use { it.readBytes() }
    } finally { conn.disconnect() }
}
