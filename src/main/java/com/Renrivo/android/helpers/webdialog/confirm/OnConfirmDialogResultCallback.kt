package com.Renrivo.android.helpers.webdialog.confirm

/** Answer of a confirm dialog: true for the confirm button, false for cancel. */
interface OnConfirmDialogResultCallback {
    fun onResult(confirmed: Boolean)
}
