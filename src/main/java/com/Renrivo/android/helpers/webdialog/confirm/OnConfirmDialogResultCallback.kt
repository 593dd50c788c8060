package com.Renrivo.android.helpers.webdialog.confirm

/** The button a confirm dialog was closed with: 1 confirm, 0 cancel. */
interface OnConfirmDialogResultCallback {
    fun onResult(which: Int)
}
