package com.obtevan.kalaamscar.screen

import android.content.DialogInterface
import android.os.SystemClock
import android.widget.EditText

/**
 * The pin dialog's save: store the typed pin, show it, reset the pin timer and clear the
 * known address before poking the service.
 */
internal class PinSaveClickListener(
    private val service: ScreenService,
    private val text: EditText,
    private val activity: CarActivity
) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface?, which: Int) {
        service.link.prefs.edit().putString("pin", text.text.toString().trim()).apply()
        // The field shows service.link.pin, not the typed text itself.
        activity.pinField.setText(service.link.pin)
        activity.pinTriedAt = SystemClock.elapsedRealtime()
        // The known address is dropped before the poke, so the next attempt does not reuse it.
        service.link.baseUrl = null
        service.poke.offer(Unit)
    }
}
