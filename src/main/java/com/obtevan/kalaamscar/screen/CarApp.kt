/*
 * Installs CrashGuardHandler as the process-wide uncaught-exception handler while the base context
 * is attached.
 */
package com.obtevan.kalaamscar.screen

import android.app.Application
import android.content.Context

class CarApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Read before it is replaced, so the new handler is given the previous one.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashGuardHandler(this, previousHandler))
    }
}
