/*
 * Records whether the text-to-speech engine started; on success it sets the language and attaches
 * a progress listener, otherwise it logs that spoken directions are unavailable.
 */
package com.obtevan.kalaamscar.screen

import android.speech.tts.TextToSpeech
import java.util.Locale

internal class TtsInitListener(private val service: ScreenService) :
    TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        // Any status other than success sets ttsReady to false.
        service.ttsReady = status == TextToSpeech.SUCCESS
        if (service.ttsReady) {
            // Speak directions in United Kingdom English.
            service.tts?.setLanguage(Locale.UK)
            service.tts?.setOnUtteranceProgressListener(
                ScreenServiceUtteranceListener(service)
            )
        } else {
            service.log("error", "no text-to-speech engine on this unit; directions will not be spoken")
        }
    }
}
