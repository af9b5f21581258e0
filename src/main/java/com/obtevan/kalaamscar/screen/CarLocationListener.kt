/*
 * Keeps the car's latest position in service.carFix as updates arrive, favouring recent GPS fixes;
 * status and provider callbacks do nothing.
 */
package com.obtevan.kalaamscar.screen

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

class CarLocationListener(private val service: ScreenService) : LocationListener {
    override fun onLocationChanged(location: Location) {
        val last = service.carFix
        // A GPS fix younger than 10 s is only replaced by another GPS fix.
        val before = last?.takeIf { it.provider == LocationManager.GPS_PROVIDER && System.currentTimeMillis() - it.time < 10000 }
        // Example: a network fix 4 s after a GPS fix is dropped, and one 12 s after replaces it.
        if (location.provider == LocationManager.GPS_PROVIDER || before == null) service.carFix = location
    }
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
