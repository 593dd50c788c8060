package com.Renrivo.android.helpers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/** A message with buttons, shown over the app; [isDialogOpen] while one is shown. */
class NativeDialog private constructor(private val dialog: AlertDialog) {
    fun show() {
        dialog.setOnDismissListener { isDialogOpen = false }
        isDialogOpen = true
        dialog.show()
    }

    class Builder(private val context: Context) {
        private var message: String? = null
        private val buttons = ArrayList<Pair<String, (DialogInterface) -> Unit>>()

        fun setMessage(message: String?) = apply { this.message = message }

        fun addButton(text: String, onClick: (DialogInterface) -> Unit) = apply { buttons.add(text to onClick) }

        fun build(): NativeDialog {
            val builder = AlertDialog.Builder(context).setMessage(message)
            buttons.getOrNull(0)?.let { (t, f) -> builder.setPositiveButton(t) { d, _ -> f(d) } }
            buttons.getOrNull(1)?.let { (t, f) -> builder.setNegativeButton(t) { d, _ -> f(d) } }
            return NativeDialog(builder.create())
        }
    }

    companion object {
        @JvmStatic
        var isDialogOpen = false
    }
}
