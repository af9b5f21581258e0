/*
 * Keeps the activity's mirrorSurface in step with a TextureView. An available texture is wrapped
 * in a new Surface, and then turnMirror and render run. A size change reruns turnMirror, and
 * destruction releases and clears that Surface.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

class MirrorSurfaceListener(private val activity: CarActivity) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        activity.mirrorSurface = Surface(texture)
        activity.turnMirror()
        activity.render()
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) =
        activity.turnMirror()

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // Detach the player before the surface is released.
        activity.mirrorPlayer?.update(false, null)
        activity.mirrorSurface?.release()
        activity.mirrorSurface = null
        // Returning true lets the view release the texture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
