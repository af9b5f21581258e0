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
import android.location.LocationListener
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
import androidx.media3.common.ForwardingPlayer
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

import java.net.ConnectException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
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
    onDone: ((Boolean, JSONObject?) -> Unit)? = null,
  ) {
    // Bumped on the calling thread before the command is queued. Commands run one at a time in
    // submission order.
    commandGen.incrementAndGet()
    commands.execute {
      val reply = try {
        link.postJson(path, body, timeoutMs)
      } catch (e: Exception) {
        // Any failure becomes a null reply, so onDone gets (false, null). onDone always runs on
        // the main thread.
        null
      }
      if (onDone != null) main.post { onDone(reply != null, reply) }
    }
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

  val carLocationListener = object : LocationListener {
    override fun onLocationChanged(location: Location) {
      carFix = location
    }
  }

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
  val healthTick = object : Runnable {
    override fun run() {
      poke.offer(1)
      main.postDelayed(this, 15000)
    }
  }
  val reportTick = object : Runnable {
    override fun run() {
      report(false)
      main.postDelayed(this, 2000)
    }
  }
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
  private fun report(ended: Boolean) {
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
    commands.execute {
      try {
        link.postJson("/report", body, 3000)
      } catch (e: Exception) {
      }
    }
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
      val body = JSONObject().put("level", level).put("text", text)
      if (crash != null) body.put("crash", crash)
      try {
        link.postJson("/log", body, 5000)
        if (crash != null) prefs.edit().remove("crash").apply()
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

    // 1. Build the player.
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
    player.addListener(object : Player.Listener {
      override fun onIsPlayingChanged(isPlaying: Boolean) {
        notifyChanged()
      }
      override fun onPlaybackStateChanged(playbackState: Int) {
        notifyChanged()
        if (playbackState == Player.STATE_ENDED && !endedReported) {
          // Set before reporting, so repeated ENDED callbacks for the same track send only one end
          // report.
          endedReported = true
          report(true)
        }
      }
    })

    // 1.5 Media session; play/pause from the head unit go through music().
    val sessionPlayer = object : ForwardingPlayer(player) {
      // Head-unit play/pause goes through music() so the phone hears about it too, instead of only
      // the local player changing.
      override fun play() {
        music("resume") {}
      }
      override fun pause() {
        music("pause") {}
      }
    }
    mediaSession = MediaSession.Builder(this, sessionPlayer).build()

    // 2. TTS
    tts = TextToSpeech(this) { status ->
      ttsReady = status == TextToSpeech.SUCCESS
    }

    running = true

    val poller = Thread({
      while (running) {
        try {
          val reply = link.getJson("/state", 5000)
          if (reply != null) {
            lastPollOkAt = System.currentTimeMillis()
            refusedCount = 0
            // State, connected and listeners are touched only on the main thread; this poller
            // thread just hands the reply over.
            main.post {
              state = reply
              connected = true
              notifyChanged()
            }
          }
          // Waits up to 2 s between polls. healthTick offers to this queue every 15 s, which ends
          // a wait early.
          poke.poll(2, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
          break
        } catch (e: Exception) {
          // refusedCount is reset only by a successful poll, so it counts consecutive refused
          // attempts.
          if (refused(e)) refusedCount++
          try {
            Thread.sleep(2000)
          } catch (ie: InterruptedException) {
            break
          }
        }
      }
    }, "phone-poll").also { it.start() }
    this.poller = poller

    main.postDelayed(reportTick, 2_000)
    main.postDelayed(healthTick, 15_000L)
  }
  var poller: Thread? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The system may recreate the service after killing it.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = binder

  override fun onDestroy() {
    stopEngine()
    // Tell the phone the car side is going away.
    val epB = link.baseUrl
    if (epB != null)
      // Runs on its own thread because commands is shut down with shutdownNow a few lines below,
      // and the main thread cannot do network I/O.
      Thread {
        try {
          val c = (java.net.URL("$epB/state").openConnection() as java.net.HttpURLConnection)
          c.connectTimeout = 3_000; c.readTimeout = 3_000; c.requestMethod = "POST"; c.doOutput = true
          c.outputStream.use { it.write("""{"bye":true}""".toByteArray()) }
          c.responseCode; c.disconnect()
        } catch (e: Exception) {}
      }.start()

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

  companion object {
    private const val PREF = "link"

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
