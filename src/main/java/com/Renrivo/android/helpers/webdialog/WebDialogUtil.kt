package com.Renrivo.android.helpers.webdialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.webkit.WebView
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.web.WebDialogWrapper
import org.json.JSONObject

/** Dialogs over the app: a page in a dialog, and a confirm dialog. */
object WebDialogUtil {
    /** Shows the page at [config]'s `url` in a dialog; [qrCode] is the code that opened it. */
    @JvmStatic
    fun createWebDialogJson(activity: Activity, config: JSONObject, callback: OnConfirmDialogResultCallback?, qrCode: String?) {
        activity.runOnUiThread {
            val dialog = Dialog(activity)
            val webView = WebView(activity)
            webView.loadUrl(config.optString("url"))
            dialog.setContentView(webView)
            callback?.let { cb -> dialog.setOnCancelListener { cb.onResult(0) } }
            WebDialogWrapper.obtain().show(dialog, qrCode)
        }
    }

    /** Shows [message] with a confirm button (result 1) and, if given, a cancel button (result 0). */
    @JvmStatic
    fun createConfirmWebDialog(
        activity: Activity, title: String, message: String, confirmBtnText: String, cancelBtnText: String?,
        callback: OnConfirmDialogResultCallback?, qrCode: String? = null, isCancelable: Boolean = true
    ) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(isCancelable)
                .setPositiveButton(confirmBtnText) { _, _ -> callback?.onResult(1) }
            if (cancelBtnText != null) builder.setNegativeButton(cancelBtnText) { _, _ -> callback?.onResult(0) }
            WebDialogWrapper.obtain().show(builder.create(), qrCode)
        }
    }
}
