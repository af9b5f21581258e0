package com.obtevan.myandroidauto.nav

/** A place in degrees, latitude first; compared by value. */
data class LatLng(val lat: Double, val lon: Double)
