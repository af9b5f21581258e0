package com.obtevan.kalaamscar.screen

import android.speech.tts.UtteranceProgressListener

class ScreenServiceUtteranceListener(private val service: ScreenService) : UtteranceProgressListener() {
    override fun onStart(id: String?) {}

    override fun onDone(id: String?) {
        // TTS callbacks are not delivered on the main thread, so the service is touched only
        // inside this post.
        service.main.post {
            try {
                if (service.screen) {
                    service.delay("result", Runnable {
                        service.playBeep(220.0, 500)
                        // playNext is cleared before play() so a later utterance finishing does
                        // not start playback again.
                        if (service.playNext) {
                            service.playNext = false
                            service.play(Runnable {
                                if (service.playOnLaunch) {service.fab()}
                            }, Runnable {
                                if (service.playOnLaunch) { service.fab() }
                            })
                            return@Runnable
                        } else {
                            // Recording follows the beep only when no playback was queued.
                            if (service.waitBeep && service.playOnLaunch) {service.record()}
                        }
                    })
                }
            } catch (e: Exception) {}
        }
    }

    override fun onError(id: String?) {
        service.main.post {
            try {service.stopBeep()} catch (e: Exception) {}
        }
    }
}
