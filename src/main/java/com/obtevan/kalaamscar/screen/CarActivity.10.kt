package com.obtevan.kalaamscar.screen

import android.app.Activity
import com.obtevan.myandroidauto.nav.TileMapView

class CarActivity : Activity(), ScreenService.Listener {

    // ================= MAP =================

    lateinit var map: TileMapView

    /**
     * Positive d zooms in, negative out; zoom 17 plus 2 stays 18.
     */
    fun zoomBy(d: Int) {

        // Clamp prevents zooming into invalid range.
        map.renderer.zoom = (map.renderer.zoom + d).coerceIn(3, 18)

        // Request a redraw so the new zoom shows.
        map.invalidate()
    }

}
