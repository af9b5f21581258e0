package com.obtevan.kalaamscar.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The notification's Stop. The bound screen sees the service quitting and finishes; once it has
 * unbound, the stopped service is destroyed and says bye to the phone.
 */
class CarQuit : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        ScreenService.instance?.quit()
    }
}
