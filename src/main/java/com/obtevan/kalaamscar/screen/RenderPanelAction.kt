/*
 * Sets connectPanel's visibility to panel, which must be a View visibility constant.
 */
package com.obtevan.kalaamscar.screen

class RenderPanelAction(
    private val activity: CarActivity,
    private val panel: Int,
) : () -> Unit {
    override fun invoke() {
        activity.connectPanel.visibility = panel
    }
}
