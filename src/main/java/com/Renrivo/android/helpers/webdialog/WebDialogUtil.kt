package com.Renrivo.android.helpers.webdialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.webkit.WebView
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.web.WebDialogWrapper
import org.json.JSONObject

/** The app's dialogs: a page in a dialog, and a confirm dialog; [WebDialogWrapper] holds the shown ones. */
object WebDialogUtil {
    /** Shows the page at [config]'s `url` in a dialog; [tag] is the code that opened it. */
    @JvmStatic
    fun createWebDialogJson(activity: Activity, config: JSONObject, callback: OnConfirmDialogResultCallback?, tag: String?) {
        activity.runOnUiThread {
            val dialog = Dialog(activity)
            val webView = WebView(activity)
            webView.loadUrl(config.optString("url"))
            dialog.setContentView(webView)
            callback?.let { cb -> dialog.setOnCancelListener { cb.onResult(false) } }
            WebDialogWrapper.obtain().show(dialog, tag)
        }
    }

    /** A confirm dialog; the cancel button only when [cancelBtnText] is given. The callback hears which one was pressed. */
    @JvmStatic
    fun createConfirmWebDialog(
        activity: Activity, title: String, message: String, confirmBtnText: String, cancelBtnText: String?,
        callback: OnConfirmDialogResultCallback?, tag: String? = null, isCancelable: Boolean = true
    ) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(isCancelable)
                .setPositiveButton(confirmBtnText) { _, _ -> callback?.onResult(true) }
            if (cancelBtnText != null) builder.setNegativeButton(cancelBtnText) { _, _ -> callback?.onResult(false) }
            WebDialogWrapper.obtain().show(builder.create(), tag)
        }
    }
}
