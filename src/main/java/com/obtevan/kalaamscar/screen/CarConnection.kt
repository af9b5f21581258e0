package com.obtevan.kalaamscar.screen

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/** On connection, registers the activity with the service, starts car GPS and renders. */
internal class CarConnection(private val activity: CarActivity) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // Only a same-process LocalBinder is expected; any other binder throws ClassCastException.
        val bound = (binder as ScreenService.LocalBinder).service
        bound.listeners.add(activity)
        bound.startCarGps()
        // Start from the service's current bye count.
        activity.seenBye = bound.byeCount
        // service is set after the listener and seenBye, so render sees a prepared state.
        activity.service = bound
        activity.render()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        activity.service = null
    }
}
