package com.Renrivo.android.slitte.web

import android.app.Dialog
import com.Renrivo.android.slitte.SlitteApp

/** Holds the web dialogs shown over the app, each with the code that opened it. */
class WebDialogWrapper {
    private val shown = LinkedHashMap<Dialog, String?>()

    val isWebDialogShown: Boolean
        get() = shown.isNotEmpty()

    fun hasQrCode(code: String?): Boolean = code != null && shown.containsValue(code)

    /** Closes every web dialog shown. */
    fun resetWebDialogs() {
        ArrayList(shown.keys).forEach { it.dismiss() }
        shown.clear()
    }

    fun show(dialog: Dialog, qrCode: String?) {
        shown[dialog] = qrCode
        dialog.setOnDismissListener { shown.remove(dialog) }
        dialog.show()
    }

    /** The server of the site whose dialogs are shown: the app's own again once a site view closed. */
    var webViewDialogServerUrl: String? = null
        private set

    fun setWebViewDialogServerUrl() {
        webViewDialogServerUrl = SlitteApp.defaultServer
    }

    companion object {
        private var instance: WebDialogWrapper? = null

        @JvmStatic
        fun getInstance(): WebDialogWrapper? = instance

        /** The wrapper, made when the first dialog is shown. */
        @JvmStatic
        fun obtain(): WebDialogWrapper = instance ?: WebDialogWrapper().also { instance = it }
    }
}
