package com.obtevan.kalaamscar.screen

import android.media.AudioManager
import androidx.media3.common.C
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.AudioFocusManager

/**
 * One Runnable serves two posts chosen by classId. With 0, value becomes the ScreenService's
 * updateVersion. Any other id treats value as an AudioManager focus-change code for the listener's
 * focus manager.
 */
class ScreenServiceLambda30(
    private val value: Int,
    private val classId: Int,
    private val target: Any,
) : Runnable {
    override fun run() {
        when (classId) {
        0 -> {
            val s = target as ScreenService

            s.updateVersion = value

            s.notifyChanged()
        }
        else -> {
            val i = value
            val l = target as AudioFocusManager.AudioFocusListener

            val fm = l.`this$0`

            when (i) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    fm.setAudioFocusState(2)
                    val pc = fm.playerControl
                    if (pc != null) {
                        val ip = pc.`this$0`
                        ip.updatePlayWhenReady(1, 1, ip.playWhenReady)
                    }
                }

                AudioManager.AUDIOFOCUS_LOSS -> {
                    val pc = fm.playerControl
                    if (pc != null) {
                        val ip = pc.`this$0`
                        ip.updatePlayWhenReady(-1, 2, ip.playWhenReady)
                    }

                    fm.abandonAudioFocusIfHeld()

                    fm.setAudioFocusState(1)
                }

                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                -> {
                    // Speech content pauses instead of ducking
                    val shouldDuck =
                        i == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                            && fm.audioAttributes?.contentType != C.AUDIO_CONTENT_TYPE_SPEECH

                    // Ducking leaves the player alone and only records the focus state.
                    if (shouldDuck) {
                        fm.setAudioFocusState(4)
                    } else {
                        val pc = fm.playerControl
                        if (pc != null) {
                            val ip = pc.`this$0`
                            ip.updatePlayWhenReady(0, 1, ip.playWhenReady)
                        }

                        fm.setAudioFocusState(3)
                    }
                }

                else -> {
                    // Unknown codes only log. Focus state and player stay as they were.
                    Log.w("AudioFocusManager", "Unknown focus change type: $i")
                }
            }
        }
        }
    }
}
