package com.obtevan.kalaamscar.screen

import android.content.DialogInterface

/**
 * Forgets the pin dialog once it is dismissed.
 */
internal class PinDialogDismissListener(private val activity: CarActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(d: DialogInterface?) {
        // Runs on every dismissal, so the reference never outlives the dialog.
        activity.pinDialog = null
    }
}
