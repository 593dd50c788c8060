package com.Renrivo.android.helpers.webdialog

import android.app.Activity
import android.app.AlertDialog
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback

/** The app's dialogs. */
object WebDialogUtil {
    /** A confirm dialog with two buttons; the callback hears which one was pressed. */
    fun createConfirmWebDialog(
        activity: Activity, title: String, message: String, confirmBtnText: String, cancelBtnText: String,
        isCancelable: Boolean, callback: OnConfirmDialogResultCallback, tag: String?
    ) {
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(isCancelable)
                .setPositiveButton(confirmBtnText) { _, _ -> callback.onResult(true) }
                .setNegativeButton(cancelBtnText) { _, _ -> callback.onResult(false) }
                .show()
        }
    }
}
