package com.obtevan.kalaamscar.screen

import android.speech.tts.UtteranceProgressListener

class ScreenServiceUtteranceListener(private val service: ScreenService) : UtteranceProgressListener() {
    override fun onStart(id: String?) {}

    override fun onDone(id: String?) = ended(id)

    override fun onStop(id: String?, interrupted: Boolean) = ended(id)

    override fun onError(id: String?) = ended(id)

    /**
     * The latest direction finished, stopped or failed: the music gets its level back. One cut off
     * by a newer direction (QUEUE_FLUSH) leaves it lowered. TTS callbacks are not delivered on the
     * main thread, so the service is touched only inside this post.
     */
    private fun ended(id: String?) {
        if (id == service.lastSpoken) service.main.post(ScreenServiceTask(service, 12))
    }
}
