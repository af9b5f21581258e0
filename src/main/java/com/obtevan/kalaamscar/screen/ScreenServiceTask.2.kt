package com.obtevan.kalaamscar.screen

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.text.TextUtils

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Timeline
import androidx.media3.common.util.Log
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioSink.AudioTrackConfig
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.extractor.VorbisUtil.Mode
import androidx.media3.extractor.text.pgs.PgsParser
import androidx.media3.session.ConnectedControllersManager.AsyncCommand
import androidx.media3.session.ConnectedControllersManager.ConnectedControllerRecord
import androidx.media3.session.LegacyConversions
import androidx.media3.session.MediaSessionLegacyStub
import androidx.media3.session.MediaSessionLegacyStub.ControllerLegacyCbForBroadcast
import androidx.media3.session.`MediaSessionStub$$ExternalSyntheticLambda3`
import androidx.media3.session.legacy.MediaDescriptionCompat
import androidx.media3.session.legacy.MediaMetadataCompat
import androidx.media3.session.legacy.MediaSessionCompat.QueueItem

import com.obtevan.myandroidauto.`Io$$ExternalSyntheticLambda0`
import com.google.common.util.concurrent.DirectExecutor
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

class ScreenServiceTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val kind: Int
) : Runnable {

    constructor(crash: String?, service: ScreenService, prefs: SharedPreferences, level: String, text: String) :
        this(crash, level, text, service, prefs, 0)

    override fun run() {
        when (kind) {
            0 -> {
                val prefs = fifth as SharedPreferences
                val service = fourth as ScreenService
                val level = second as String
                val text = third as String
                val crash = first as String?
                // A pending crash is sent before the log line itself.
                if (crash != null) {
                    var saved: String? = null
                    try {
                        val crashFile: File? = File(service.filesDir, "crash.txt").takeIf { it.exists() }
                        saved = crashFile?.readText()
                    } catch (e: Exception) {
                    }
                    val report: String = try {
                        if (saved != null) {
                            saved.substring(0, minOf(4000, saved.length))
                        } else {
                            crash + " (com.obtevan.kalaamscar.screen 0.156)"
                        }
                    } catch (e: Exception) {
                        return
                    }
                    try {
                        service.link.request("POST", "/log", JSONObject().put("level", "crash").put("text", report).toString(), 10000)
                        prefs.edit().remove("crash").apply()
                    } catch (e: Exception) {
                        return
                    }
                }
                try {
                    service.link.request("POST", "/log", JSONObject().put("level", level).put("text", text).toString(), 10000)
                } catch (e: Exception) {
                }
            }
            1 -> {
                val track = first as AudioTrack
                val listener = second
                val handler = third as Handler
                val config = fourth as AudioTrackConfig
                val released = fifth as Mode
                try {
                    track.flush()
                    track.release()
                } finally {
                    if (listener != null && handler.looper.thread.isAlive) {
                        handler.post(`Io$$ExternalSyntheticLambda0`(listener, config, 6))
                    }
                    released.open()
                    // The shared release executor is shut down once no release is pending.
                    synchronized(DefaultAudioSink.releaseExecutorLock) {
                        if (--DefaultAudioSink.pendingReleaseCount == 0) {
                            DefaultAudioSink.releaseExecutor.shutdown()
                            DefaultAudioSink.releaseExecutor = null
                        }
                    }
                }
            }
            2 -> {
                val parser = first as PgsParser
                (second as AsyncCommand).run().addListener(
                    `MediaSessionStub$$ExternalSyntheticLambda3`(parser, third as AtomicBoolean, fourth as ConnectedControllerRecord, fifth as AtomicBoolean, 1),
                    DirectExecutor.INSTANCE
                )
            }
            else -> {
                val broadcast = first as ControllerLegacyCbForBroadcast
                val counter = second as AtomicInteger
                val items = third as List<*>
                val futures = fourth as List<*>
                val timeline = fifth as Timeline
                // The legacy queue is built once every artwork future has completed.
                if (counter.incrementAndGet() == items.size) {
                    val queue: ArrayList<QueueItem> = ArrayList()
                    var i = 0
                    while (i < futures.size) {
                        val future = futures[i] as ListenableFuture<*>?
                        var bitmap: Bitmap? = null
                        if (future != null) {
                            try {
                                bitmap = Futures.getDone(future) as Bitmap?
                            } catch (e: CancellationException) {
                                synchronized(Log.lock) {
                                    android.util.Log.d("MediaSessionLegacyStub", Log.appendThrowableString("Failed to get bitmap", e))
                                }
                            } catch (e: ExecutionException) {
                                synchronized(Log.lock) {
                                    android.util.Log.d("MediaSessionLegacyStub", Log.appendThrowableString("Failed to get bitmap", e))
                                }
                            }
                        }
                        val item = items[i] as MediaItem
                        val mediaId: String? = if (item.mediaId == "") null else item.mediaId
                        val metadata: MediaMetadata = item.mediaMetadata
                        var extras: Bundle? = metadata.extras?.let { Bundle(it) }
                        val folderType = metadata.folderType
                        val hasFolderType = folderType != null && folderType != -1
                        val mediaType = metadata.mediaType
                        val hasMediaType = mediaType != null
                        if (hasFolderType || hasMediaType) {
                            if (extras == null) {
                                extras = Bundle()
                            }
                            if (hasFolderType) {
                                extras.putLong("android.media.extra.BT_FOLDER_TYPE",
                                    LegacyConversions.convertToExtraBtFolderType(folderType!!).toLong())
                            }
                            if (hasMediaType) {
                                extras.putLong("androidx.media3.session.EXTRAS_KEY_MEDIA_TYPE_COMPAT", mediaType!!.toLong())
                            }
                        }
                        val title = metadata.title
                        var displayTitle: CharSequence? = metadata.displayTitle
                        val subtitle: CharSequence?
                        val description: CharSequence?
                        if (displayTitle == null) {
                            // Without a display title, the first three non-empty texts in preferred order are used.
                            val texts = arrayOfNulls<CharSequence>(3)
                            var found = 0
                            var index = 0
                            while (found < 3 && index < MediaMetadataCompat.PREFERRED_DESCRIPTION_ORDER.size) {
                                val text: CharSequence? = when (MediaMetadataCompat.PREFERRED_DESCRIPTION_ORDER[index++]) {
                                    "android.media.metadata.ARTIST" -> metadata.artist
                                    "android.media.metadata.WRITER" -> metadata.writer
                                    "android.media.metadata.COMPOSER" -> metadata.composer
                                    "android.media.metadata.ALBUM" -> metadata.albumTitle
                                    "android.media.metadata.TITLE" -> title
                                    "android.media.metadata.ALBUM_ARTIST" -> metadata.albumArtist
                                    else -> null
                                }
                                if (!TextUtils.isEmpty(text)) {
                                    texts[found++] = text
                                }
                            }
                            displayTitle = texts[0]
                            subtitle = texts[1]
                            description = texts[2]
                        } else {
                            if (extras == null) {
                                extras = Bundle()
                            }
                            extras.putCharSequence("androidx.media3.mediadescriptioncompat.title", title)
                            subtitle = metadata.subtitle
                            description = metadata.description
                        }
                        val descriptionCompat = MediaDescriptionCompat(mediaId, displayTitle, subtitle, description,
                            bitmap, metadata.artworkUri, extras, item.requestMetadata.mediaUri)
                        queue.add(QueueItem(descriptionCompat, LegacyConversions.convertToQueueItemId(i)))
                        i++
                    }
                    val stub = broadcast.`this$0` as MediaSessionLegacyStub
                    if (Util.SDK_INT < 21) {
                        // Only the items that fit below 256 KB once parcelled are sent.
                        val trimmed: ArrayList<QueueItem> = ArrayList()
                        val parcel: Parcel = Parcel.obtain()
                        try {
                            var j = 0
                            while (j < queue.size) {
                                val entry = queue[j]
                                parcel.writeParcelable(entry, 0)
                                if (parcel.dataSize() >= 262144) {
                                    break
                                }
                                trimmed.add(entry)
                                j++
                            }
                        } finally {
                            parcel.recycle()
                        }
                        if (trimmed.size != timeline.windowCount) {
                            Log.i("MediaSessionLegacyStub", "Sending " + trimmed.size + " items out of " + timeline.windowCount)
                        }
                        MediaSessionLegacyStub.`access$500`(stub.sessionCompat, trimmed)
                    } else {
                        MediaSessionLegacyStub.`access$500`(stub.sessionCompat, queue)
                    }
                }
            }
        }
    }
}
