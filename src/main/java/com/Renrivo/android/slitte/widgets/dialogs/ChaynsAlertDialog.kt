package com.Renrivo.android.slitte.widgets.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R

/**
 * The app's alert: an optional title, a message (tvText), an optional content view and up to two buttons, coloured by a ColorManager
 * (background and text by its mode, buttons in its scheme colour). A button runs its listener, then closes the dialog.
 */
class ChaynsAlertDialog(context: Context) : Dialog(context) {

    private var colorManager: ColorManager = ColorManager.getINSTANCE()
    private val root: View = layoutInflater.inflate(R.layout.dialog_chayns_alert, null)
    private val tvText: TextView = root.findViewById(R.id.tvText)
    private val negativeButton: Button = root.findViewById(R.id.btnAlertNegative)
    val positiveButton: Button = root.findViewById(R.id.btnAlertPositive)
    private var hasTitle = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!hasTitle) requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        val dark = colorManager.mode == ColorManager.MODE.DARK
        root.setBackgroundColor(if (dark) Color.parseColor("#1E1E1E") else Color.WHITE)
        tvText.setTextColor(if (dark) Color.WHITE else Color.parseColor("#222222"))
        negativeButton.setTextColor(colorManager.getColor(1f))
        positiveButton.setTextColor(colorManager.getColor(1f))
    }

    fun setColorManager(colorManager: ColorManager) {
        this.colorManager = colorManager
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        hasTitle = title != null
    }

    fun setMessage(text: String?) {
        tvText.text = text
        tvText.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setMessage(textId: Int) = setMessage(context.getString(textId))

    fun setView(view: View) {
        root.findViewById<FrameLayout>(R.id.flAlertView).addView(view)
    }

    fun setNegativeButton(text: String, listener: View.OnClickListener?) = setButton(negativeButton, text, listener)

    fun setPositiveButton(text: String, listener: View.OnClickListener?) = setButton(positiveButton, text, listener)

    private fun setButton(button: Button, text: String, listener: View.OnClickListener?) {
        button.text = text
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            listener?.onClick(it)
            dismiss()
        }
    }
}
