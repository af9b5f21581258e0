package com.obtevan.kalaamscar.screen

import android.view.View
import android.widget.PopupWindow

/** Dismissal of the layout menu: cancel its pending close, clear the menu references and turn [view] back. */
internal class MenuDismissListener(
    private val activity: CarActivity,
    private val view: View,
) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        // A pending close would act on a menu that is already gone, so it is cancelled first.
        activity.handler.removeCallbacks(activity.closeLayoutMenu)
        activity.layoutMenu = null
        activity.menuPlay = null
        view.animate().rotation(0f).setDuration(150).start()
    }
}
