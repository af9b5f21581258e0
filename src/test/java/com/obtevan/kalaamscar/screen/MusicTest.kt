/*
 * Robolectric tests of the car's music and sound. They cover playing the phone's songs in the
 * car's player, and every transport button and the media session sending commands to the phone.
 * They also cover volume and its gain curve, ducking and speech, seeking, tiles and videos, the
 * phone's own sound, the engine sound and the leveller. A listener on ShadowAudioTrack adds up the
 * bytes written to tracks, keyed by sample rate, so music and the phone's sound can be told apart.
 * It is added in start and removed in @After. sends runs an action and checks that exactly that
 * action was the next /cmd the phone received.
 */
package com.obtevan.kalaamscar.screen

import android.media.AudioTrack
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.media3.common.Player
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class MusicTest {
    private var car: Car? = null
    /** Bytes written to AudioTracks, by the track's sample rate (music 8000, phone sound 44100). */
    private val written = HashMap<Int, Long>()
    /**
     * Each write adds its byte count to its rate's total; heard() reads under the same lock, so it
     * never sees a half-done update.
     */
    private val tap = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format ->
        synchronized(written) { written[format.sampleRate] = (written[format.sampleRate] ?: 0L) + data.size }
    }

    @After fun stop() { ShadowAudioTrack.removeAudioDataListener(tap); car?.stop() }

    private fun start(): Car {
        ShadowAudioTrack.addAudioDataListener(tap)
        // start returns only once the player has a song and is set to play it.
        return Car().also { car = it; waitFor("the song loaded") { it.svc.player.currentMediaItem != null && it.svc.player.playWhenReady } }
    }
    private fun heard(rate: Int) = synchronized(written) { written[rate] ?: 0L }
    /**
     * The car service's latest copy of the phone's music state; the !! fails if no state has
     * arrived yet.
     */
    private fun music(c: Car) = c.svc.state!!.getJSONObject("music")
    private fun cmds() = Phone.seen().getJSONArray("cmds")
    /**
     * True while a live thread with that name exists; the phone-sound and engine tests use it to
     * see their threads end.
     */
    private fun alive(name: String) = Thread.getAllStackTraces().keys.any { it.name == name && it.isAlive }

    /** Runs [act] and returns the /cmd body the stand-in got, checking its action. */
    private fun sends(action: String, act: () -> Unit): JSONObject {
        // The command count before act() is the baseline. The newest /cmd after it must carry the
        // expected action, and the body is shown if it does not.
        val n = cmds().length()
        act()
        waitFor("a /cmd after $action") { cmds().length() > n }
        val c = cmds().let { it.getJSONObject(it.length() - 1) }
        assertEquals(c.toString(), action, c.getString("action"))
        return c
    }

    @Test fun thePhonesSongPlaysInTheCarAndFollowsThePhone() {
        val c = start()
        val p = c.svc.player
        // Both sides must count bytes: the car's 8000 Hz music track and the phone's stream.
        waitFor("the stream played into a track") { heard(8000) > 0 && Phone.state().getJSONObject("count").getLong("streamBytes") > 0 }
        // Robolectric's AudioTrack plays faster than real time, so the songs move on quickly: one snapshot is compared.
        waitFor("the phone's song in the player and its title shown") {
            val item = music(c).getJSONObject("item")
            // The player's URI must be the link's base URL followed by the item's stream path, and
            // every music view must show the item's title.
            p.currentMediaItem!!.localConfiguration!!.uri.toString() == c.svc.link.baseUrl + item.getString("stream") &&
                c.screen.music.all { it.title.text.toString() == item.getString("title") }
        }
        Phone.set("""{"music":{"index":2,"playing":false}}""")
        // index 2 must give a URI ending in stream?i=2, and playing false must clear
        // playWhenReady.
        waitFor("the phone's next song, paused") { p.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/music/stream?i=2") && !p.playWhenReady }
        waitFor("its title") { c.screen.music[0].title.text.toString() == "Third Tone" }
    }

    @Test fun everyTransportButtonAndTheSessionReachThePhone() {
        val c = start()
        val a = c.screen
        val (bar, pane) = a.music
        // The music layout shows the pane, whose play/pause is tapped where it shows.
        waitFor("the app's first pick") { Phone.state().getString("layout") == "cycle" }
        Phone.set("""{"layout":"music"}""")
        // A width of 48 and settled() mean the pane is no longer animating, so press() on its
        // button lands where it shows.
        waitFor("the pane's buttons at full size, the layout's slide or zoom over") { pane.playPause.isShown && pane.playPause.width == 48 && a.settled() }
        // The layout menu is opened so its Previous and Next buttons can be found by content
        // description, Previous first.
        a.toggleLayoutMenu()
        val menu = ArrayList<View>()
        for (d in listOf("Previous", "Next")) a.layoutMenu!!.contentView.findViewsWithText(menu, d, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // Twelve controls in prev/next pairs, so even indexes must send "prev" and odd ones
        // "next".
        val skips = listOf(bar.prev, bar.next, pane.prev, pane.next, a.leftPrev, a.leftNext,
            a.findViewById(R.id.obdPrev), a.findViewById(R.id.obdNext), a.mirrorItems[0], a.mirrorItems[2], menu[0], menu[1])
        skips.forEachIndexed { i, v -> sends(if (i % 2 == 0) "prev" else "next") { v.performClick() } }
        // Play/pause follows the car's own player: playing, so the first tap pauses it.
        val toggles = listOf<View>(pane.playPause, bar.playPause, a.leftPlayPause, a.findViewById(R.id.obdPlayPause), a.mirrorPlay, a.menuPlay!!)
        toggles.forEachIndexed { i, v ->
            sends(if (i % 2 == 0) "pause" else "resume") { if (i == 0) press(v) else v.performClick() }
            assertEquals(i % 2 == 1, c.svc.player.playWhenReady)
        }
        sends("mute") { bar.mute.performClick() }
        // Muting must set the car player's volume to 0 and mark the phone's music muted.
        assertEquals(0f, c.svc.player.volume)
        waitFor("muted on the phone") { music(c).optBoolean("muted") }
        sends("unmute") { pane.mute.performClick() }
        waitFor("unmuted on the phone") { !music(c).optBoolean("muted") }
        // The toolbar's mute, after an unmute from the pane, must send mute again.
        sends("mute") { a.toolbarMute.performClick() }
        // The head unit's media keys go through the session's player.
        val session = c.svc.mediaSession!!.player
        sends("resume") { session.play() }
        sends("pause") { session.pause() }
        sends("next") { session.seekToNext() }
    }

    @Test fun playPauseAsksThePhoneWhenThePhonePlaysTheSound() {
        val c = start()
        val bar = c.screen.music[0]
        Phone.set("""{"music":{"output":"phone"}}""")
        // With the phone as output, the car's player must stop and the bar shows on_phone instead
        // of a duration.
        waitFor("phone output") { c.svc.outputPhone && !c.svc.player.playWhenReady }
        waitFor("the phone label") { bar.duration.text.toString() == c.screen.getString(R.string.on_phone) }
        sends("pause") { bar.playPause.performClick() }
        waitFor("paused on the phone") { !music(c).optBoolean("playing") }
        sends("resume") { bar.playPause.performClick() }
        // Play/pause now asks the phone, so even after "resume" the car's player must stay paused.
        assertFalse(c.svc.player.playWhenReady)
    }

    @Test fun volumeSliderAndButtonsSetTheGainCurveAndTellThePhone() {
        val c = start()
        val a = c.screen
        val l = shadowOf(a.volumeBar).onSeekBarChangeListener
        // The listener is called by hand to mimic a drag: start, progress 50, then stop, which
        // must send volume 50.
        l.onStartTrackingTouch(a.volumeBar)
        a.volumeBar.progress = 50
        l.onProgressChanged(a.volumeBar, 50, true)
        assertEquals(0.1f, c.svc.player.volume, 1e-4f)  // 40 dB over the slider: 10^(-2·(1 − 0.5))
        assertEquals(50, sends("volume") { l.onStopTrackingTouch(a.volumeBar) }.getInt("value"))
        waitFor("the phone's volume 50 applied") { music(c).optInt("volume") == 50 }
        assertEquals(0.1f, c.svc.player.volume, 1e-4f)
        // One step down gives 40, so the gain is 10^(-2·0.6) ≈ 0.0631; one step up sends 50 again.
        assertEquals(40, sends("volume") { a.findViewById<View>(R.id.volumeDown).performClick() }.getInt("value"))
        assertEquals(0.0631f, c.svc.player.volume, 1e-4f)
        assertEquals(50, sends("volume") { a.findViewById<View>(R.id.volumeUp).performClick() }.getInt("value"))
    }

    @Test fun speechAndDuckingLowerTheMusic() {
        val c = start()
        val p = c.svc.player
        val levels = ArrayList<Float>()
        // Every volume change is kept, so a brief drop during speech can still be found
        // afterwards.
        p.addListener(object : Player.Listener { override fun onVolumeChanged(volume: Float) { levels.add(volume) } })
        Phone.set("""{"music":{"ducked":true}}""")
        // Ducked music must play at 0.3 and return to 1 when the phone clears the duck.
        waitFor("ducked to 0.3") { abs(p.volume - 0.3f) < 1e-4 }
        Phone.set("""{"music":{"ducked":false}}""")
        waitFor("full again") { p.volume == 1f }
        shadowOf(c.svc.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        Phone.set("""{"nav":{"announce":{"id":"a1","text":"Turn left"}}}""")
        waitFor("spoken") { shadowOf(c.svc.tts).lastSpokenText == "Turn left" }
        // Lowered to a fifth while speaking, back once the utterance is done.
        waitFor("back after speech") { levels.any { abs(it - 0.2f) < 1e-4 } && p.volume == 1f && !c.svc.speaking }
    }

    @Test fun seekBarDragSeeksOnThePhoneAndInTheCar() {
        val c = start()
        val bar: SeekBar = c.screen.music[0].progress
        Phone.set("""{"music":{"playing":false}}""")  // paused, so the position stays where the seek puts it
        waitFor("paused") { !c.svc.player.playWhenReady }
        // The bar must span at least 20000 ms before seeking to 5000.
        waitFor("the bar spans the song") { bar.max >= 20000 }
        val l = shadowOf(bar).onSeekBarChangeListener
        l.onStartTrackingTouch(bar)
        bar.progress = 5000
        l.onProgressChanged(bar, 5000, true)
        // seeking must be true during the drag and false once it stops.
        assertTrue(c.screen.seeking)
        assertEquals(5000L, sends("seek") { l.onStopTrackingTouch(bar) }.getLong("positionMs"))
        assertFalse(c.screen.seeking)
        // The car's own player must land at 5000 ms, which holds because it is paused.
        waitFor("the car's player at the new position") { c.svc.player.currentPosition == 5000L }
    }

    @Test fun aTileAndAVideoRowPlayOnThePhone() {
        val c = start()
        val a = c.screen
        // Tapping the art opens the tiles panel. Tile 1 must be sent, the phone's toast must show,
        // and the panel must close.
        a.music[0].art.performClick()
        assertEquals(View.VISIBLE, a.tilesPanel.visibility)
        sends("tile") { a.tilesRow.getChildAt(1).performClick() }
        assertEquals(1, Phone.seen().getInt("lastTile"))
        waitFor("the phone's note") { ShadowToast.getTextOfLatestToast() == "Opened Work" }
        assertEquals(View.GONE, a.tilesPanel.visibility)
        a.music[0].art.performClick()
        val yt = a.findViewById<LinearLayout>(R.id.ytList)
        // The video list must have two rows, the second clickable; clicking it must send "play"
        // with that video's entry.
        waitFor("the video list") { yt.childCount == 2 && yt.getChildAt(1).hasOnClickListeners() }
        sends("play") { yt.getChildAt(1).performClick() }
        assertEquals("yt|def456|Stand-in Video Two", Phone.seen().getString("lastPlayed"))
        waitFor("the phone's note") { ShadowToast.getTextOfLatestToast() == "Playing Stand-in Video Two" }
    }

    @Test fun phoneSoundPlaysThroughTheCarWhileThePhoneSaysSo() {
        val c = start()
        Phone.set("""{"phoneAudio":true,"phoneSound":{"on":true}}""")
        // Half a second of 44.1 kHz stereo reached a track.
        waitFor("the phone's sound") { heard(44100) > 88200 && Phone.state().getJSONObject("count").getLong("audioBytes") > 88200 }
        Phone.set("""{"phoneAudio":false}""")
        // Turning phoneAudio off must end the PhoneAudio thread without dropping the link.
        waitFor("phone sound stopped") { !alive("PhoneAudio") }
        assertTrue(c.svc.connected)
    }

    /** Keeps the last 16-bit buffer written (the engine sound's); Robolectric's own AudioTrack takes bytes only. */
    @Implements(AudioTrack::class)
    class ShortsTrack : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            shorts = data.copyOfRange(offset, offset + size)
            return size
        }
        companion object { @Volatile var shorts: ShortArray? = null }
    }

    /**
     * Only this test uses ShortsTrack, so the engine's 16-bit buffers can be checked.
     */
    @Config(shadows = [ShortsTrack::class])
    @Test fun engineSoundFollowsThePhonesEngine() {
        val c = start()
        Phone.set("""{"engine":{"on":true,"rpm":2000}}""")
        waitFor("the engine sound") { c.svc.engine?.running == true && c.svc.engineRpm == 2000.0 && alive("EngineSound") }
        Phone.set("""{"engine":{"rpm":3000}}""")
        waitFor("the new rpm") { c.svc.engineRpm == 3000.0 }
        // An rpm of null counts as missing (idle): a real rpm after it is heard again.
        Phone.set("""{"engine":{"rpm":null}}""")
        // A null rpm must arrive as NaN rather than keep the old value.
        waitFor("no rpm") { c.svc.engineRpm?.isNaN() == true }
        pass(300)
        Phone.set("""{"engine":{"rpm":2500}}""")
        // Non-zero samples show the engine is heard again at 2500 rpm after the null.
        waitFor("the engine heard at the real rpm") { c.svc.engineRpm == 2500.0 && ShortsTrack.shorts!!.any { it != 0.toShort() } }
        Phone.set("""{"engine":{"on":false}}""")
        waitFor("the engine stopped") { c.svc.engine?.running == false && !alive("EngineSound") }
    }

    @Test fun evenVolumeLevelsThePlayersSoundWhileThePhoneAsks() {
        val c = start()
        Phone.set("""{"music":{"even":true}}""")
        // The leveller must run on the player's own audio session.
        waitFor("the leveller on") { c.svc.leveller?.enabled == true }
        assertEquals(c.svc.player.audioSessionId, c.svc.levellerSession)
        val l = c.svc.leveller!!
        for (ch in 0..1) {
            val b = l.getMbcBandByChannelIndex(ch, 0)
            // On each channel the first band must compress from -24 dB at 4:1, with 10 ms attack,
            // 200 ms release and 6 dB post gain. The limiter must sit at -1 dB with a 10:1 ratio.
            assertEquals(listOf(-24f, 4f, 10f, 200f, 6f), listOf(b.threshold, b.ratio, b.attackTime, b.releaseTime, b.postGain))
            assertEquals(listOf(-1f, 10f), l.getLimiterByChannelIndex(ch).let { listOf(it.threshold, it.ratio) })
        }
        Phone.set("""{"music":{"even":false}}""")
        waitFor("the leveller off") { l.enabled == false }
    }
}
