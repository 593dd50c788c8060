/*
 * Builds and shows one app-wide bottom-sheet dialog and adds buttons, a progress bar and animated
 * progress to it. All methods share the top-level bottomSheetDialog reference. createAlertDialog
 * must run first: it replaces any current dialog, and the other methods look up views inside it.
 * setButton and setProgressBar cast the looked-up view to a non-null type, so calling them with no
 * dialog throws. Progress updates go through progressQueue and the isUpdatingProgress flag, so
 * increments play one after another rather than overlapping.
 */
package com.Renrivo.android.helpers

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The one dialog currently managed here; null when none is open or after it is dismissed.
 */
internal var bottomSheetDialog: BottomSheetDialog? = null
/**
 * Set by closeDialog just before dismissing, so that dialog's dismiss listener skips the caller's
 * callback and clears the flag.
 */
internal var wasClosed = false
/**
 * Computed once when the file loads, then recomputed by each method before it styles views.
 */
internal var DARK_MODE = SlitteApp.isDarkModeOn(SlitteActivity.instance)
private var DUMMY_PADDING = 1
internal var TITEL_TEXT_SIZE = 14f
internal var MESSAGE_TEXT_SIZE = 14f
internal var BUTTON_TEXT_SIZE = 14f
internal var MIN_LENGTH = 180
private var MARGIN_BUTTONS = 8
/**
 * Button padding and MIN_LENGTH are raw pixel values because setPadding and minWidth take pixels;
 * the text sizes are applied in sp.
 */
internal  var PADDING_BUTTONS_RIGHT_LEFT = 25
internal  var PADDING_BUTTONS_TOP_BELOW = 20
internal  var SHADOW = 10f
/**
 * Pending progress increments, oldest first; each is drained by addToProgressBarDialog once the
 * previous animation finishes.
 */
internal var progressQueue = ArrayList<Int>()
internal var isUpdatingProgress = false

class NativeDialogUtil {

    companion object {

        /**
         * Returns true only if the new dialog is showing after show(). The title row is shown when
         * a title or message is given, but hidden again when both title and icon are null.
         */
        fun createAlertDialog(context: Context, icon: Int? = null, title: String? = null, message: String? = null,
                              cancelable: Boolean, dismissListener: Callback<Void>? = null): Boolean {
            // Dismisses any earlier dialog without firing its listener; wasClosed is then reset so
            // this new dialog's own dismiss is reported.
            closeDialog()
            wasClosed = false
            bottomSheetDialog = BottomSheetDialog(context)
            bottomSheetDialog?.setContentView(R.layout.native_dialog)

            // In the chayns app, dark mode holds if the system is dark or the activity's location
            // color mode is dark; otherwise only the ColorManager mode counts.
            DARK_MODE = if (SlitteApp.isChaynsApp) {
                SlitteApp.isDarkModeOn(SlitteActivity.instance) || SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK
            } else {
                ColorManager.getINSTANCE()?.mode == ColorManager.MODE.DARK
            }
            val llNativeDialog = bottomSheetDialog?.findViewById<LinearLayout>(R.id.ll_native_dialog)
            val ivNativeDialogIcon = bottomSheetDialog?.findViewById<ImageView>(R.id.iv_native_dialog_icon)
            val rlTitle = bottomSheetDialog?.findViewById<RelativeLayout>(R.id.rl_title)
            val tvNativeDialogTitle = bottomSheetDialog?.findViewById<TextView>(R.id.tv_native_dialog_title)
            val tvNativeDialogText = bottomSheetDialog?.findViewById<TextView>(R.id.tv_native_dialog_text)
            bottomSheetDialog?.setCanceledOnTouchOutside(cancelable)
            bottomSheetDialog?.setOnDismissListener { di: DialogInterface? ->
                // A dismiss caused by closeDialog() does not notify the listener
                if (wasClosed || di !== bottomSheetDialog) {
                    wasClosed = false
                } else if (dismissListener != null) {
                    dismissListener.callback(null)
                }
                // Clears the shared reference so isDialogOpen() reports false once this dialog,
                // if still the current one, is dismissed.
                if (di === bottomSheetDialog) bottomSheetDialog = null
            }
            // setNavigationBarColor itself is gated on M, so only this O_MR1 check decides whether
            // it runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setNavigationBarColor(bottomSheetDialog)
            }
            if (DARK_MODE) {
                tvNativeDialogTitle?.setTextColor(Color.WHITE)
                tvNativeDialogText?.setTextColor(Color.WHITE)
                llNativeDialog?.setBackgroundColor(Color.parseColor("#1E1E1E"))
            } else {
                tvNativeDialogTitle?.setTextColor(Color.BLACK)
                tvNativeDialogText?.setTextColor(Color.BLACK)
                llNativeDialog?.setBackgroundColor(Color.parseColor("#F9F9F9"))
            }
            val typeface = Typeface.SANS_SERIF
            if (title == null) {
                tvNativeDialogTitle?.visibility = View.GONE
            } else {
                rlTitle?.visibility = View.VISIBLE
                tvNativeDialogTitle?.text = title
                tvNativeDialogTitle?.typeface = typeface
                tvNativeDialogTitle?.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITEL_TEXT_SIZE)
                tvNativeDialogTitle?.visibility = View.VISIBLE
            }
            if (message == null) {
                tvNativeDialogText?.visibility = View.GONE
            } else {
                rlTitle?.visibility = View.VISIBLE
                tvNativeDialogText?.text = message
                tvNativeDialogText?.typeface = typeface
                tvNativeDialogText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, MESSAGE_TEXT_SIZE)
                tvNativeDialogText?.visibility = View.VISIBLE
            }
            if (icon == null) {
                ivNativeDialogIcon?.visibility = View.GONE
            } else {
                // Both branches take the same drawable resource id; Icon.createWithResource is
                // only used where the API exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ivNativeDialogIcon?.setImageIcon(Icon.createWithResource(context, icon))
                } else {
                    ivNativeDialogIcon?.setImageResource(icon)
                }
                ivNativeDialogIcon?.visibility = View.VISIBLE
            }
            if (title == null && icon == null) {
                rlTitle?.visibility = View.GONE
            }
            bottomSheetDialog?.show()
            return bottomSheetDialog != null && bottomSheetDialog!!.isShowing
        }

        /**
         * Appends a new button to the current dialog's button row each time it is called and
         * returns it so the caller can attach a click handler; buttons appear in call order.
         */
        fun setButton(context: Context, textButton: String? = null): Button {

            DARK_MODE = if (SlitteApp.isChaynsApp) {
                SlitteApp.isDarkModeOn(SlitteActivity.instance) || SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK
            } else {
                ColorManager.getINSTANCE()?.mode == ColorManager.MODE.DARK
            }

            val contentLayout = bottomSheetDialog?.findViewById<LinearLayout>(R.id.rl_centered_buttons) as LinearLayout
            val newButton = Button(context)
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            newButton.setPadding(PADDING_BUTTONS_RIGHT_LEFT, PADDING_BUTTONS_TOP_BELOW, PADDING_BUTTONS_RIGHT_LEFT, PADDING_BUTTONS_TOP_BELOW)
            newButton.layoutParams = layoutParams
            if (DARK_MODE) {
                newButton.background = ContextCompat.getDrawable(context, R.drawable.native_dialog_button_bg_dark_mode)
            } else {
                newButton.background = ContextCompat.getDrawable(context, R.drawable.native_dialog_button_bg)
            }
            newButton.setTextColor(Color.WHITE)
            newButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTON_TEXT_SIZE)
            newButton.text = textButton
            newButton.isAllCaps = false
            newButton.background
            newButton.elevation = SHADOW
            newButton.height
            newButton.minWidth = MIN_LENGTH
            contentLayout.addView(newButton)
            return newButton
        }

        /**
         * Must run after createAlertDialog and before addToProgressBarDialog, which ignores
         * updates while the progress bar is not visible.
         */
        fun setProgressBar(context: Context) {

            DARK_MODE = if (SlitteApp.isChaynsApp) {
                SlitteApp.isDarkModeOn(SlitteActivity.instance) || SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK
            } else {
                ColorManager.getINSTANCE()?.mode == ColorManager.MODE.DARK
            }

            val progressBar = bottomSheetDialog?.findViewById<ProgressBar>(R.id.progressBar) as ProgressBar
            val progressTintColor = context.getColor(R.color.button_light_mode)
            // For an opaque color such as 0xFF336699, toHexString gives "ff336699"; substring(2)
            // drops the alpha byte, producing "#26336699".
            val progressTintColorHex = Integer.toHexString(progressTintColor)
            // Background track uses the tint color with a fixed alpha of 0x26
            val progressBackgroundColor = Color.parseColor("#26${progressTintColorHex.substring(2)}")
            progressBar.progressTintList = ColorStateList.valueOf(progressTintColor)
            progressBar.progressBackgroundTintList = ColorStateList.valueOf(progressBackgroundColor)
            progressBar.visibility = View.VISIBLE
        }

        /**
         * Percentages are increments added to the bar's current progress, not absolute targets. A
         * call adds its value to the queue, and if no animation is running, it takes the oldest
         * queued value. Queued follow-ups re-enter with fromQueue = true so they are not queued
         * twice.
         */
        fun addToProgressBarDialog(activity: Activity, percentage: Int, finishedCallback: Callback<Void>? = null, fromQueue: Boolean = false) {
            if (activity.isFinishing) return

            val progressBar = bottomSheetDialog?.findViewById<ProgressBar>(R.id.progressBar)
            if (progressBar == null || progressBar.visibility != View.VISIBLE) return

            if (!fromQueue) progressQueue.add(percentage)
            if (isUpdatingProgress) return
            // Set before posting to the UI thread so a second call arriving meanwhile only queues
            // its value.
            isUpdatingProgress = true
            val value = progressQueue[0]
            progressQueue.removeFirst()

            activity.runOnUiThread {
                run {
                    // A zero or negative value resets the bar to 0 and discards all pending
                    // increments.
                    if (value <= 0) {
                        progressBar.progress = 0
                        progressQueue = ArrayList<Int>()
                    }
                    // Animate the increment one step every 10 ms, then continue with the next queued value
                    var stepsDone = 0
                    // For value 25, this runs a 250 ms timer that ticks every 10 ms, adding about
                    // one unit per tick.
                    val millis = object : CountDownTimer(value * 10L, 10L) {
                        override fun onTick(millisUntilFinished: Long) {
                            stepsDone += 1
                            progressBar.incrementProgressBy(1)
                        }

                        override fun onFinish() {
                            isUpdatingProgress = false
                            val stepsLeft = (value - stepsDone)
                            // Ticks can fall short of value, so the remainder is added here. In
                            // the 25 example, 23 ticks leave 2, giving exactly +25 in total.
                            if (stepsLeft > 0) progressBar.incrementProgressBy(stepsLeft)
                            // Reaching max fires finishedCallback once and stops draining the
                            // queue; later queued values stay until a new value of 0 or less
                            // clears them.
                            if (progressBar.progress >= progressBar.max) { finishedCallback?.callback(null); return }
                            if (progressQueue.size >= 1) addToProgressBarDialog(activity, progressQueue[0], finishedCallback, true)
                        }
                    }
                    millis.start()
                }
            }

        }

        /**
         * Safe to call with no dialog open; the flag is still set and is cleared by the next
         * createAlertDialog.
         */
        fun closeDialog() {
            wasClosed = true
            bottomSheetDialog?.dismiss()
            bottomSheetDialog = null
        }

        /**
         * Stays true until closeDialog or the current dialog's dismiss listener clears the
         * reference.
         */
        fun isDialogOpen(): Boolean { return bottomSheetDialog != null }

        private fun setNavigationBarColor(dialog: Dialog?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                DARK_MODE = if (SlitteApp.isChaynsApp) {
                    SlitteApp.isDarkModeOn(SlitteActivity.instance) || SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK
                } else {
                    ColorManager.getINSTANCE()?.mode == ColorManager.MODE.DARK
                }
                val window = dialog?.window
                val displayMetrics = DisplayMetrics()
                window?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

                // The first layer is an empty drawable, so the window background is transparent
                // except for the colored second layer.
                val windowBackground: GradientDrawable = GradientDrawable()
                val navigationBar: GradientDrawable = GradientDrawable()
                navigationBar.shape = GradientDrawable.RECTANGLE
                navigationBar.setColor(Color.parseColor("#F9F9F9"))
                if (DARK_MODE) { navigationBar.setColor(Color.parseColor("#1E1E1E")) }
                val layers = arrayOf<Drawable>(windowBackground, navigationBar)
                val windowBackgroundDrawable = LayerDrawable(layers)
                // Push the colored layer below the screen height so it only fills the navigation bar area
                windowBackgroundDrawable.setLayerInsetTop(1, displayMetrics.heightPixels)
                window?.setBackgroundDrawable(windowBackgroundDrawable)

                // Lets the window layout extend behind the navigation bar, so the colored bottom
                // layer shows through there.
                window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }
        }

    }

}
