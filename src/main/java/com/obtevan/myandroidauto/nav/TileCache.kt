package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import com.obtevan.myandroidauto.Tuning
import java.io.File
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors

/**
 * Bounded async tile cache. Tiles load off the render thread on a small
 * worker pool and go into a 200-entry [LruCache].
 *
 * Disk copies live under `cacheDir/tiles/`, so they stay evictable.
 */
class TileCache(context: Context, private val onTileLoaded: () -> Unit, private val tileUrl: (Int, Int, Int) -> String) {
    /**
     * LruCache counts entries here, so the bound is 200 tiles whatever their byte size.
     */
    internal val memory = LruCache<String, Bitmap>(200)
    private val diskDir = File(/* parent = */ context.cacheDir, /* child = */ "tiles")
        .also { dir ->
            // Night tiles left on disk are deleted on start.
            File(dir, "night").walkBottomUp().fold(true) { ok, file ->
                (file.delete() || !file.exists()) && ok
            }
        }
    internal val downloads = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())
    internal val inFlight = HashSet<String>()
    // Negative cache: a tile that failed to load is not re-requested every
    // frame until its cooldown expires, so an offline region neither floods
    // the worker pool nor spins the downloader.
    internal val failedUntil = HashMap<String, Long>()
    private val decodeOptions =
        BitmapFactory.Options().apply { inPreferredConfig = Tuning.bitmapConfig }

    @Volatile
    var style = "day"

    /** Returns the tile if already decoded, otherwise schedules a fetch and returns null. */
    fun bitmapFor(z: Int, x: Int, y: Int): Bitmap? {
        val key = style + "/" + TileMath.key(z, x, y)
        // LruCache synchronizes on its own. The inFlight lock guards inFlight and failedUntil
        // together, so a key is queued at most once.
        return memory.get(key) ?: synchronized(inFlight) {
            // synchronized is inline, so these returns leave bitmapFor directly.
            if (key in inFlight) return null
            if ((failedUntil[key] ?: 0L) > System.currentTimeMillis()) return null
            inFlight += key
            downloads.execute { download(key, z, x, y) }
            // The caller gets null for now and should redraw from onTileLoaded.
            null
        }
    }

    /** Loads tile [key] (style/z/x/y) from disk or [tileUrl]; runs on [downloads], the key already in [inFlight]. */
    internal fun download(key: String, z: Int, x: Int, y: Int) {
                var bitmap: Bitmap? = null
                try {
                    val file = File(diskDir, "$key.png")
                    // A disk copy that fails to decode is fetched again and overwritten.
                    if (file.exists()) bitmap = BitmapFactory.decodeFile(file.path, decodeOptions)
                    if (bitmap == null) {
                        val bytes = getBytes(tileUrl(z, x, y))
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
                        // Only bytes that decode to a tile are written to disk.
                        if (bitmap != null) {
                            file.parentFile?.mkdirs()
                            file.writeBytes(bytes)
                        }
                    }
                } catch (e: Exception) {
                    // Failures are only logged; bitmap stays null and the key gets the cooldown
                    // below.
                    Log.w(
                        /* tag = */ "TileCache",
                        /* msg = */ "Tile $key failed: ${e.message}",
                    )
                }
                synchronized(inFlight) {
                    // Put before the key leaves inFlight, so a frame in between finds the tile and does not queue it again.
                    if (bitmap != null) memory.put(key, bitmap)
                    inFlight.remove(key)
                    // 30 s cooldown: the key is not requested again before then.
                    if (bitmap == null) failedUntil[key] =
                        System.currentTimeMillis() + 30_000L
                }
                if (bitmap != null) {
                    // onTileLoaded runs on the main thread, and only after the tile is already in
                    // memory.
                    main.post(onTileLoaded)
                }
    }

    companion object {
        /** Public OpenStreetMap tile server URL for a tile. */
        val OSM_TILES: (Int, Int, Int) -> String = { z, x, y ->
            "https://tile.openstreetmap.org/$z/$x/$y.png"
        }
    }
}
