/*
 * Applies one JSON snapshot of phone state to a ScreenService when run as a Runnable. It first
 * copies the connection flag, the state, the route and light mode onto the service. It then starts
 * or stops the engine sound and its polling thread, sets phone audio, and speaks any new
 * navigation announcement. Only when gen matches the service's commandGen and is even does it go
 * on to music: volume, the even-volume leveller tied to the player's audio session, output
 * routing, and the player's item, seek and play state. Each of the four exits calls notifyChanged.
 */
package com.obtevan.kalaamscar.screen

import android.media.audiofx.DynamicsProcessing
import android.os.Build
import android.speech.tts.TextToSpeech
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import com.obtevan.myandroidauto.EngineSound
import com.obtevan.myandroidauto.nav.LatLng
import org.json.JSONObject

/**
 * gen gates the music section, version is compared with the stored route version, and routeInfo
 * pairs a numeric route version with a list of LatLng points.
 */
class ApplyPhoneState(
    private val service: ScreenService,
    private val state: JSONObject,
    private val gen: Int,
    private val version: Int,
    private val routeInfo: Pair<*, *>?,
) : Runnable {
    override fun run() {
        val s = service

        s.connected = true

        s.state = state

        // A new route replaces the stored one, and an empty list is stored as null. With no new
        // route, a mismatched version marks the stored route as stale with -1 but leaves the route
        // itself in place.
        if (routeInfo != null) {
            s.routeVersion = (routeInfo.first as Number).toInt()
            @Suppress("UNCHECKED_CAST")
            s.route = (routeInfo.second as List<LatLng>).ifEmpty { null }
        } else if (version != s.routeVersion) {
            s.routeVersion = -1
        }

        s.lightMode = state.optBoolean("light")

        val engineState = state.optJSONObject("engine")
        // A missing engine object counts the same as on being false.
        if (engineState == null || !engineState.optBoolean("on")) {
            s.stopEngine()
        } else {
            // rpm is null when the key is absent, not zero.
            s.engineRpm = if (engineState.has("rpm")) engineState.optDouble("rpm") else null

            var engine = s.engine
            if (engine == null) {
                // The engine is created once and reused by later snapshots.
                engine = EngineSound(LinkAction(s, 2))
                s.engine = engine
            }

            val carCount = EngineSound.ENGINES.size
            // Out-of-range car values are clamped. For example, car 7 with three engines selects
            // index 2, and a negative value selects 0.
            val carIndex = engineState.optInt("car", 0).coerceIn(0, carCount - 1)
            engine.engine = EngineSound.ENGINES[carIndex]

            // Threads start only on the change to running, so repeated snapshots with the engine
            // on start nothing new.
            if (!engine.running) {
                engine.running = true

                val t = Thread(SoundRunnable(10, engine), "EngineSound")
                t.start()

                engine.thread = t

                // The enginePolling flag keeps a second poll thread from starting when the engine
                // restarts.
                if (!s.enginePolling) {
                    s.enginePolling = true

                    val t = Thread(ScreenServiceTask(s, 9), "EnginePoll")
                    t.start()
                }
            }
        }

        // Phone audio is wanted only when the state asks for it and the engine sound is not
        // running. A null engine counts as not running.
        s.phoneAudio.setWanted(
            state.optBoolean("phoneAudio") && s.engine?.running != true,
        )

        val nav = state.optJSONObject("nav")
        val announce = nav?.optJSONObject("announce")
        val announceId = announce?.optString("id")

        if (announce != null && announceId != null) {
            val text = announce.optString("text")
            // An id is recorded only once TTS is ready, so an announcement that arrives early can
            // still be spoken later. It is recorded even when voiceOff is set, so turning the
            // voice back on does not replay it.
            if (announceId != s.lastSpoken && text.isNotBlank() && s.ttsReady) {
                s.lastSpoken = announceId

                if (!s.voiceOff) {
                    s.speaking = true
                    s.applyVolume()

                    // QUEUE_FLUSH drops any speech still queued. The announcement id is passed as
                    // the utterance id.
                    s.tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, announceId)
                }
            }
        }

        // For example, gen 4 with commandGen 4 goes on to the music section, while gen 5, or a
        // stale gen 2, stops here.
        if (!(gen == s.commandGen.get() && gen % 2 == 0)) {
            s.notifyChanged()
            return
        }

        val music = state.optJSONObject("music") ?: run {
            s.notifyChanged()
            return
        }
        val base = s.link.baseUrl ?: run {
            s.notifyChanged()
            return
        }

        s.lastMuted = music.optBoolean("muted")
        s.lastDucked = music.optBoolean("ducked")
        // Volume defaults to 100 when absent.
        s.currentVolume = music.optInt("volume", 100)

        s.applyVolume()

        s.levellerWanted = music.optBoolean("even")

        // DynamicsProcessing needs API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val exo = s.player

            val session = exo.audioSessionId

            if (session != C.AUDIO_SESSION_ID_UNSET) {
                try {
                    if (!s.levellerWanted) {
                        s.leveller?.enabled = false
                    } else {
                        // The leveller is rebuilt only when none exists or the player's session
                        // has changed, and the old one is released first.
                        if (s.leveller == null || s.levellerSession != session) {
                            val oldLeveller = s.leveller

                            oldLeveller?.release()

                            // Two channels, with only the one-band MBC and the limiter in use.
                            // Band 0 of each channel is its only band.
                            val proc = DynamicsProcessing(
                                0,
                                session,
                                DynamicsProcessing.Config.Builder(
                                    DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                                    2,
                                    false,
                                    0, // preEq
                                    true,
                                    1, // mbc
                                    false,
                                    0, // postEq
                                    true,
                                ).build(),
                            )

                            for (ch in 0 until 2) {
                                val band = proc.getMbcBandByChannelIndex(ch, 0)

                                band.threshold = EVEN_VOLUME_THRESHOLD
                                band.ratio = EVEN_VOLUME_RATIO
                                band.attackTime = EVEN_VOLUME_ATTACK
                                band.releaseTime = EVEN_VOLUME_RELEASE
                                band.postGain = EVEN_VOLUME_POST_GAIN

                                proc.setMbcBandByChannelIndex(ch, 0, band)

                                val limiter = proc.getLimiterByChannelIndex(ch)

                                limiter.threshold = EVEN_VOLUME_LIMITER_THRESHOLD
                                limiter.ratio = EVEN_VOLUME_LIMITER_RATIO

                                proc.setLimiterByChannelIndex(ch, limiter)
                            }

                            s.leveller = proc
                            s.levellerSession = session
                        }

                        val l = s.leveller

                        l?.enabled = true
                    }
                } catch (e: Exception) {
                    s.log("error", "even volume not available: ${e.message}")
                    s.levellerWanted = false
                }
            }
        }

        s.outputPhone = music.optString("output") == "phone"

        // Phone output pauses the player and records that play is not wanted.
        if (s.outputPhone) {
            if (s.player.playWhenReady) s.player.playWhenReady = false
            s.lastWantPlaying = false
        } else {
            val epoch = music.optInt("epoch")
            val wantPlaying = music.optBoolean("playing")
            val item = music.optJSONObject("item")

            if (item == null) {
                // The player is stopped and cleared only if it holds something.
                if (s.player.currentTimeline.windowCount > 0) {
                    s.player.stop()
                    s.player.clearMediaItems()
                }

                s.currentStream = null
                s.appliedEpoch = epoch
                s.lastWantPlaying = wantPlaying
            } else {
                // The stream path is appended directly to the link's base URL.
                val url = base + item.optString("stream")
                val pos = music.optLong("positionMs")

                // A new URL loads and prepares at pos. The same URL with a new epoch seeks to pos.
                // Otherwise only a changed play wish is applied.
                if (url != s.currentStream) {
                    s.player.setMediaItem(MediaItem.fromUri(url), pos)

                    s.player.prepare()

                    s.currentStream = url
                    s.appliedEpoch = epoch
                    // endedReported is reset whenever the position is set anew.
                    s.endedReported = false
                    s.player.playWhenReady = wantPlaying
                    s.lastWantPlaying = wantPlaying
                } else if (epoch != s.appliedEpoch) {
                    s.player.seekTo(s.player.currentMediaItemIndex, pos)

                    s.appliedEpoch = epoch
                    s.endedReported = false
                    s.player.playWhenReady = wantPlaying
                    s.lastWantPlaying = wantPlaying
                } else if (wantPlaying != s.lastWantPlaying) {
                    s.player.playWhenReady = wantPlaying
                    s.lastWantPlaying = wantPlaying
                }
            }
        }

        s.notifyChanged()
    }
}
