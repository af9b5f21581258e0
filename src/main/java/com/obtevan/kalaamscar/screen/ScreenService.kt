package com.obtevan.kalaamscar.screen

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.media.audiofx.DynamicsProcessing
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.session.MediaSession

import com.obtevan.myandroidauto.EngineSound
import com.obtevan.myandroidauto.nav.LatLng

import java.io.File
import java.net.ConnectException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

class ScreenService : Service() {

  inner class LocalBinder : Binder() {
    val service get() = this@ScreenService
  }

  interface Listener {
    fun render()
  }

  val binder = LocalBinder()
  val main = Handler(Looper.getMainLooper())
  val listeners = ArrayList<Listener>()

  /** Single background thread for phone commands. */
  val commands: ExecutorService = Executors.newSingleThreadExecutor()

  @Volatile var running = false

  /** Last state received from the phone. */
  var state: JSONObject? = null
  /** Phone endpoint. */
  val link: PhoneLink by lazy { PhoneLink(this) }
  var lastProblem: String? = null
  var connected = false

  fun send(
    path: String,
    body: JSONObject = JSONObject(),
    timeoutMs: Int = 10000,
    onDone: ((String?, String?) -> Any?)? = null,
  ) {
    // Bumped on the calling thread before the command is queued, and again by ScreenCommandTask
    // once it is done, so an odd count means a command is in flight. Commands run one at a time in
    // submission order; onDone(reply, error) always runs on the main thread.
    commandGen.incrementAndGet()
    commands.execute(ScreenCommandTask(this, path, body, timeoutMs, onDone ?: { _, _ -> }))
  }

  var byeCount = 0  // bumped each time the phone says bye
  var refusedCount = 0

  /** Last music URL we told the player to play. */
  var currentStream: String? = null
  /** Song end already reported for the current track. */
  var endedReported = false

  /** Car music volume 0..100. */
  var currentVolume = 100
  @Volatile var phoneEnded = false
  /** Audio is played through the phone's audio path, not the local player. */
  @Volatile var outputPhone = false
  var appliedEpoch = -1
  var lastWantPlaying: Boolean? = null
  var updateChecked = false
  var updateVersion = 0
  var retryPending = false

  /** Route polyline ([lat,lng]) for the map overlay. */
  var route: List<LatLng>? = null
  var routeVersion = -1

  // ── TTS ──
  var tts: TextToSpeech? = null
  var ttsReady = false
  var lastSpoken: String? = null
  var speaking = false
  @Volatile var voiceOff = false

  /** Latest fix from the head unit's own location providers. */
  var carFix: Location? = null

  val carLocationListener = CarLocationListener(this)

  // ── MediaSession ──
  var mediaSession: MediaSession? = null
  lateinit var player: ExoPlayer
  lateinit var phoneAudio: PhoneAudioPlayer

  /** Maps the 0..100 slider onto a 40 dB gain curve; mute, speech
   *  and ducking scale the result down. */
  fun applyVolume() {
    var gain = 0f
    if (!lastMuted && currentVolume > 0) {
      // gain = 10^(-2·(1 − v/100)), so the slider spans 40 dB of amplitude: v=100 gives 1.0, v=75
      // about 0.316, v=50 gives 0.1, v=1 about 0.0105. Zero volume and mute skip the curve and
      // leave gain at 0.
      gain = Math.pow(10.0, (1 - currentVolume / 100.0) * -2.0).toFloat()
    }
    if (speaking) gain *= 0.2f
    // Ducking scales only the local player. The phone audio path below gets the gain without the
    // 0.3 factor, but with the speech factor.
    player.volume = if (lastDucked) 0.3f * gain else gain
    if (::phoneAudio.isInitialized) phoneAudio.volume = gain
  }

  val poke = LinkedBlockingQueue<Any>()
  /** The minute's "alive" log. */
  val healthTick = HealthTick(this, 0)
  /** Reports the position every 2 s while a stream plays through the car. */
  val reportTick = HealthTick(this, 1)
  @Volatile var enginePolling = false

  /** Time of the last successful poll of the phone. */
  @Volatile var lastPollOkAt = 0L

  var levellerWanted = false
  var lastDucked = false
  var lastMuted = false
  @Volatile var weakLink = false
  var levellerSession = 0
  var leveller: DynamicsProcessing? = null

  // ── Engine sound ──
  var engine: EngineSound? = null
  @Volatile var engineRpm: Double? = null
  @Volatile var lightMode = false

  /** Per-command counter, bumped by every sent command. */
  val commandGen = AtomicInteger(0)

  /** Sends playback position, duration and the car's recent location fix to the phone. */
  fun report(ended: Boolean) {
    val body = JSONObject()
      .put("positionMs", player.currentPosition)
      .put("playing", lastWantPlaying ?: false)
      .put("ended", ended)
      .put("epoch", appliedEpoch)
      .put("durationMs", player.duration.takeIf { it > 0 } ?: 0L)
      .put("buffering", player.playbackState == Player.STATE_BUFFERING && player.playWhenReady)
    // Only fixes younger than 10 s are sent.
    val fix = carFix?.takeIf { System.currentTimeMillis() - it.time < 10000 }
    if (fix != null) {
      val fixJson = JSONObject()
        .put("lat", fix.latitude)
        .put("lon", fix.longitude)
        .put("speedKmh", fix.speed * 3.6)
      if (fix.hasBearing()) fixJson.put("bearing", fix.bearing.toDouble())
      body.put("carFix", fixJson)
    }
    // The song's end also wakes the poller, so the phone's next song is picked up at once.
    commands.execute(ScreenReportTask(this, body, ended))
  }

  fun log(level: String, text: String) {
    // Every level except "info" also goes to CrashGuard.
    if (level != "info") {
      CrashGuard.append(this, level.uppercase(Locale.ROOT), text)
    }
    val prefs = getSharedPreferences(PREF, MODE_PRIVATE)
    // The stored crash is read here and removed only after /log succeeds, so a failed post keeps
    // it for the next log call.
    val crash = prefs.getString("crash", null)
    commands.execute {
      // A pending crash is sent before the log line itself.
      if (crash != null) {
        var saved: String? = null
        try {
          val crashFile: File? = File(filesDir, "crash.txt").takeIf { it.exists() }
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
          return@execute
        }
        try {
          link.request("POST", "/log", JSONObject().put("level", "crash").put("text", report).toString(), 10000)
          prefs.edit().remove("crash").apply()
        } catch (e: Exception) {
          return@execute
        }
      }
      try {
        link.request("POST", "/log", JSONObject().put("level", level).put("text", text).toString(), 10000)
      } catch (e: Exception) {
      }
    }
  }

  fun music(action: String, extra: JSONObject.() -> Unit) {
    when (action) {
      "resume" -> if (!outputPhone) {
        player.play()
        lastWantPlaying = true
      }
      "unmute" -> {
        lastMuted = false
        applyVolume()
      }
      "mute" -> {
        lastMuted = true
        applyVolume()
      }
      "pause" -> if (!outputPhone) {
        player.pause()
        lastWantPlaying = false
      }
    }
    send("/cmd", JSONObject().put("action", action).apply(extra))
  }

  fun notification(): Notification {
    val open = PendingIntent.getActivity(
      this, 0, Intent(this, CarActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val quit = PendingIntent.getBroadcast(
      this, 9, Intent(this, CarQuit::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    return NotificationCompat.Builder(this, "screen")
      .setSmallIcon(R.drawable.ic_app)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(getString(R.string.channel_text))
      .setOngoing(true)
      .setContentIntent(open)
      .addAction(0, getString(R.string.stop), quit)
      .build()
  }

  fun notifyChanged() {
    // Iterates over a copy, so a listener may add or remove listeners during render().
    for (listener in listeners.toList()) listener.render()
  }

  // ── Lifecycle ──

  override fun onCreate() {
    super.onCreate()
    instance = this
    // The channel must exist before startForeground posts a notification on it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val ch = NotificationChannel("screen", getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
      getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(3001, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    } else {
      startForeground(3001, notification())
    }

    // Build the player.
    val exoExtractorsFactory = DefaultExtractorsFactory().apply {
      // Lets streams without a seek index be seeked by assuming a constant bitrate.
      setConstantBitrateSeekingEnabled(true)
    }
    val exoHttpDataSourceFactory = DefaultHttpDataSource.Factory().apply {
      setConnectTimeoutMs(30_000)
      setReadTimeoutMs(45_000)
      setAllowCrossProtocolRedirects(true)
    }
    player = ExoPlayer.Builder(this)
      .setMediaSourceFactory(DefaultMediaSourceFactory(
        DefaultDataSource.Factory(this, exoHttpDataSourceFactory),
        exoExtractorsFactory))
      .setAudioAttributes(AudioAttributes.Builder()
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA).build(), true)
      .setWakeMode(C.WAKE_MODE_NETWORK)
      .setLoadControl(DefaultLoadControl.Builder()
        .setBufferDurationsMs(50_000, 50_000, 2_500, 5_000)
        .build())
      .build()
    phoneAudio = PhoneAudioPlayer(this, link) { main.post { notifyChanged() } }
    player.addListener(ScreenServicePlayerListener(this))

    // Media session; play/pause/next/prev from the head unit go through music().
    val sessionPlayer = ScreenServicePlayer(this, player)
    mediaSession = MediaSession.Builder(this, sessionPlayer).build()

    // TTS
    tts = TextToSpeech(this, TtsInitListener(this))

    running = true

    // The poll loop: discovery, /state, /update, /nav/route, weak link, refusals and bye.
    poller = Thread(ScreenServiceTask(this, 0), "phone-poll").also { it.start() }

    main.postDelayed(reportTick, 2_000)
    main.postDelayed(healthTick, 60_000L)
  }
  var poller: Thread? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The system may recreate the service after killing it.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = binder

  override fun onDestroy() {
    instance = null
    stopEngine()
    // startCarGps's updates end with the service.
    getSystemService(LocationManager::class.java).removeUpdates(carLocationListener)
    // Tell the phone the car side is going away.
    val phoneBase = link.baseUrl
    if (phoneBase != null)
      // Runs on its own thread because commands is shut down with shutdownNow a few lines below,
      // and the main thread cannot do network I/O.
      Thread(ScreenNoticeTask(phoneBase, this)).start()

    if (::phoneAudio.isInitialized) phoneAudio.setWanted(false)
    leveller?.release()
    tts?.shutdown()
    mediaSession?.let {
      try {
        it.release()
      } catch (e: Exception) {
      }
    }
    mediaSession = null

    // Cleared before the interrupt so the poll loop also exits if the interrupt lands outside a
    // blocking call.
    running = false
    poller?.interrupt()
    // Cancels reportTick and healthTick before the player is released, so report() never reads a
    // released player.
    main.removeCallbacksAndMessages(null)
    player.release()
    commands.shutdownNow()
    super.onDestroy()
  }

  fun phoneSaidBye() {
    stopEngine()
    byeCount++
    connected = false
    lastProblem = getString(R.string.phone_disconnected)
    weakLink = false
    state = null
    // Guarded so a player failure cannot stop the rest of the disconnect cleanup.
    try { player.stop(); player.clearMediaItems() } catch (e: Exception) {}
    currentStream = null
    if (::phoneAudio.isInitialized) phoneAudio.setWanted(false)
    notifyChanged()
  }

  // ── Volume ──
  fun setVolume(value: Int, push: Boolean) {
    // Clamped before use; the clamped value is what is pushed to the phone.
    currentVolume = value.coerceIn(0, 100)
    applyVolume()
    if (push) {
      send("/cmd", JSONObject().put("action", "volume").put("value", currentVolume))
    }
  }

  fun startCarGps() {
    // Without fine location permission this returns silently, and carFix stays null.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
      != PackageManager.PERMISSION_GRANTED) return
    try {
      val lm = getSystemService(LocationManager::class.java)
      if (lm.allProviders.contains(LocationManager.GPS_PROVIDER)) {
        // Both providers feed the same listener, so carFix holds whichever fix arrived last.
        // Updates come every 2 s with no minimum distance.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f, carLocationListener, Looper.getMainLooper())
      }
      if (lm.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 0f, carLocationListener, Looper.getMainLooper())
      }
    } catch (e: Exception) {
      log("error", "unit GPS not available: " + e.message)
    }
  }

  fun stopEngine() {
    // This local shadows the service's running flag. It only stops an engine that is still
    // running, and waits at most 500 ms for its thread.
    val running = engine?.takeIf { it.running } ?: return
    running.running = false
    running.thread?.join(500L)
    running.thread = null
  }

  /** Retries the stream after a playback error: it is applied again on the next poll. */
  fun play() = ScreenServiceTask(this, 11).run()

  /** Asks the phone to start or stop sending its screen at the given size. */
  fun askMirrorOn(on: Boolean, w: Int, h: Int) {
    send("/mirror", JSONObject().put("on", on).put("w", w).put("h", h))
  }

  /** The spoken directions; stop cuts one short and gives the music its level back. */
  val speech: Speech? get() = if (tts != null) Speech else null

  object Speech {
    fun stop(s: ScreenService) = ScreenServiceTask(s, 8).run()
  }

  /** Downloads the offered update into the cache (call it off the main thread). */
  fun downloadUpdate(): File = LinkAction(this, 1)() as File

  /** Set by the notification's Stop (CarQuit); the bound screen finishes when it sees it. */
  @Volatile var quitting = false

  fun quit() {
    quitting = true
    notifyChanged()
    stopSelf()
  }

  companion object {
    private const val PREF = "link"

    /** The running service, for the notification's Stop (CarQuit). */
    @Volatile var instance: ScreenService? = null

    fun parseRoute(j: JSONObject): Pair<Int, List<LatLng>> {
      // A missing "points" array gives an empty route and a missing version gives 0. Each point
      // must be a [lat, lng] array, or getJSONArray/getDouble throws.
      val pts = j.optJSONArray("points") ?: JSONArray()
      val r = ArrayList<LatLng>(pts.length())
      for (i in 0 until pts.length()) {
        val pt = pts.getJSONArray(i)
        r.add(LatLng(pt.getDouble(0), pt.getDouble(1)))
      }
      return Pair(j.optInt("version"), r)
    }

    /** True only for a genuine "connection refused" anywhere in the cause chain. */
    fun refused(e: Exception): Boolean {
      var t: Throwable? = e
      while (t != null) {
        val msg = t.message ?: ""
        // A ConnectException counts only when its message mentions "refused". Any other throwable
        // counts only through the literal ECONNREFUSED. A null message is treated as empty, so it
        // never matches.
        if (t is ConnectException && (msg.contains("refused", ignoreCase = true) || msg.contains("ECONNREFUSED"))) {
          return true
        }
        if (msg.contains("ECONNREFUSED")) return true
        t = t.cause
      }
      return false
    }
  }
}
