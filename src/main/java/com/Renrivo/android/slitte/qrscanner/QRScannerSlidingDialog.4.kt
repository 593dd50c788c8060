package com.Renrivo.android.slitte.qrscanner

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.widgets.toggleswitch.ToggleSwitchButton
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogstashData
import java.util.LinkedHashMap

/**
 * Drives the QR scanner's mode toggle switch, the pulse animation of the QR icon and a one-shot
 * callback.
 */
class QRScannerSlidingDialog(internal val mActivity: Activity) {
    private var pixelDensity: Float = 0f
    /**
     * Insertion order fixes the switch positions: each decorator maps a position index to a mode
     * through keys.toTypedArray()[position].
     */
    private val switchDrawables = LinkedHashMap<ScannerMode, Drawable>()

    // Hides the toggle hint again after it has been shown
    private val hideToggleHintRunnable = Runnable { tvToggleHint.visibility = View.GONE }

    private val colorGrey: Int by lazy { Color.GRAY }
    private val colorBlue: Int by lazy { Color.BLUE }
    private val colorWhite: Int by lazy { Color.WHITE }

    private var qrCodeCallback: Callback<Boolean>? = null
    private var isWaitingExecution: Boolean = false

    private var iconScaleAnim: ValueAnimator? = null

    private var currentZoom = 0f

    private var scannerMode = ScannerMode.NORMAL
    private var infoLogStateQRinit = false

    companion object {
        val TAG = QRScannerSlidingDialog::class.java.name

        var SCAN_MODE = "SCAN_MODE"
    }

    enum class ScannerMode(val value: Int) {
        NORMAL(0), PERMANENT(1), FLASH(2), ZOOM(3), PHOTO(4)
    }


    fun setToggleSwitch() {

        // With no drawables registered the switch is left untouched and the stored mode is not
        // restored.
        if (switchDrawables.size > 0) {

            toggleSwitch.uncheckedBackgroundColor = ContextCompat.getColor(mActivity, R.color.fully_transparent)
            toggleSwitch.checkedBackgroundColor = ContextCompat.getColor(mActivity, R.color.fully_transparent)
            // Multiplying by pixelDensity turns dp into pixels, e.g. a density of 3 gives a 15 px
            // radius; pixelDensity starts at 0, so these sizes stay 0 until it is assigned.
            toggleSwitch.borderRadius = (5 * pixelDensity)

            toggleSwitch.setView(R.layout.qrscanner_switch_item_layout, switchDrawables.size,
                    object : ToggleSwitchButton.ToggleSwitchButtonDecorator {

                        override fun decorate(toggleSwitchButton: ToggleSwitchButton, view: View, position: Int) {

                            val separator: View = toggleSwitchButton.findViewById(R.id.separator)
                            separator.setBackgroundColor(customBottomNavBarColor)
                            val p = separator.layoutParams as RelativeLayout.LayoutParams
                            p.width = (1 * pixelDensity).toInt()
                            p.bottomMargin = 0
                            p.topMargin = 0

                            val key: ScannerMode = switchDrawables.keys.toTypedArray()[position]

                            toggleSwitchButton.setMode(key)

                            val ivToggleIcon = view.findViewById<ImageView>(R.id.ivToggleIcon)

                            // The zoom icon alone is forced to 16 dp square.
                            if (key == ScannerMode.ZOOM) {
                                val params = ivToggleIcon.layoutParams as LinearLayout.LayoutParams
                                params.width = (16f * pixelDensity).toInt()
                                params.height = (16f * pixelDensity).toInt()
                            }

                            val icon = switchDrawables[key]

                            if (icon != null) {
                                // mutate() keeps the tint from spreading to other drawables that
                                // share this drawable's constant state, since the same icon is
                                // tinted black here and white below.
                                icon.mutate()
                                icon.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
                                ivToggleIcon.setImageDrawable(icon)
                            }
                        }
                    },
                    object : ToggleSwitchButton.ViewDecorator {

                        // This decorator switches scannerMode to the mode at the position; the
                        // next one undoes flash and zoom for a mode, so the two work as a pair.
                        override fun decorate(view: View, position: Int) {

                            val separator: View = (view.parent as RelativeLayout).findViewById(R.id.separator)
                            separator.setBackgroundColor(customBottomNavBarColor)
                            val p = separator.layoutParams as RelativeLayout.LayoutParams
                            p.width = (1 * pixelDensity).toInt()
                            p.bottomMargin = 0
                            p.topMargin = 0

                            val ivToggleIcon: ImageView = view.findViewById(R.id.ivToggleIcon)
                            val key: ScannerMode = switchDrawables.keys.toTypedArray()[position]

                            val icon = switchDrawables[key]

                            if (icon != null) {
                                icon.mutate()
                                icon.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                                ivToggleIcon.setImageDrawable(icon)
                            }

                            // Only a change between NORMAL and PERMANENT is logged; changes to or
                            // from FLASH, ZOOM or PHOTO are not.
                            if (scannerMode != key && (key == ScannerMode.NORMAL || key == ScannerMode.PERMANENT)
                                    && (scannerMode == ScannerMode.NORMAL || scannerMode == ScannerMode.PERMANENT)) {

                                val oldState = LogstashData()

                                // The person id is attached only when someone is logged in.
                                if (LoginManager.getInstance().currentPersonId != null) {
                                    oldState.setPersonId(LoginManager.getInstance().currentPersonId!!)
                                }
                                oldState.add("New Scan Mode", key)
                                oldState.add("Old Scan Mode", scannerMode)

                                Log.v(TAG, "Scan Mode", oldState)
                            }

                            when (key) {

                                ScannerMode.NORMAL -> {

                                    // The first NORMAL or PERMANENT selection logs as the start,
                                    // every later one as a switch.
                                    if (infoLogStateQRinit) {
                                        Log.i("StateQR", "Switch to default scanner")
                                    } else {
                                        infoLogStateQRinit = true
                                        Log.i("StateQR", "Start with default scanner")
                                    }

                                    scannerMode = ScannerMode.NORMAL
                                    tvToggleHint.text = mActivity.getString(R.string.toggle_hint_permanent_off)
                                    tvToggleHint.visibility = View.VISIBLE

                                    val handler = hideToggleHintHandler
                                    // Removing the pending hide first gives the new hint its full
                                    // 2000 ms instead of being cut short by an earlier post.
                                    handler.removeCallbacks(hideToggleHintRunnable)
                                    handler.postDelayed(hideToggleHintRunnable, 2000)

                                    // Only NORMAL and PERMANENT are persisted, so a restore never
                                    // lands on flash, zoom or photo.
                                    Preferences.setPreference(mActivity, SCAN_MODE, scannerMode.value)
                                }

                                ScannerMode.PERMANENT -> {

                                    if (infoLogStateQRinit) {
                                        Log.i("StateQR", "Switch to permanent scanner")
                                    } else {
                                        infoLogStateQRinit = true
                                        Log.i("StateQR", "Start with permanent scanner")
                                    }

                                    scannerMode = ScannerMode.PERMANENT
                                    tvToggleHint.text = mActivity.getString(R.string.toggle_hint_permanent_on)
                                    tvToggleHint.visibility = View.VISIBLE

                                    val handler = hideToggleHintHandler
                                    handler.removeCallbacks(hideToggleHintRunnable)
                                    handler.postDelayed(hideToggleHintRunnable, 2000)

                                    Preferences.setPreference(mActivity, SCAN_MODE, scannerMode.value)
                                }

                                ScannerMode.FLASH -> {
                                    scannerMode = ScannerMode.FLASH
                                    tvToggleHint.text = mActivity.getString(R.string.toggle_hint_flash_on)
                                    tvToggleHint.visibility = View.VISIBLE

                                    val handler = hideToggleHintHandler
                                    handler.removeCallbacks(hideToggleHintRunnable)
                                    handler.postDelayed(hideToggleHintRunnable, 2000)

                                    turnFlash(true)
                                }

                                ScannerMode.ZOOM -> {

                                    scannerMode = ScannerMode.ZOOM

                                    tvToggleHint.text = mActivity.getString(R.string.toggle_hint_zoom_in)
                                    tvToggleHint.visibility = View.VISIBLE

                                    hideToggleHintHandler.removeCallbacks(hideToggleHintRunnable)
                                    hideToggleHintHandler.postDelayed(hideToggleHintRunnable, 2000)
                                    // Selecting zoom jumps straight to a 10x ratio.
                                    setZoomRatio(10.0f)
                                }

                                ScannerMode.PHOTO -> {

                                    // PHOTO leaves scannerMode unchanged, closes the scanner and
                                    // opens the image picker; the pick comes back to mActivity's
                                    // onActivityResult with request code 99.
                                    val activity: SlitteActivity? = SlitteActivity.getInstance()

                                    activity?.closeSlidingQRScanner()

                                    val intent = Intent(Intent.ACTION_PICK)
                                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                                    mActivity.startActivityForResult(intent, 99)
                                }
                            }
                        }
                    },
                    object : ToggleSwitchButton.ViewDecorator {
                        override fun decorate(view: View, position: Int) {

                            val ivToggleIcon: ImageView = view.findViewById(R.id.ivToggleIcon)
                            val key: ScannerMode = switchDrawables.keys.toTypedArray()[position]

                            val icon = switchDrawables[key]

                            if (icon != null) {
                                icon.mutate()
                                icon.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
                                ivToggleIcon.setImageDrawable(icon)
                            }

                            if (key == ScannerMode.FLASH) {
                                turnFlash(false)
                            } else if (key == ScannerMode.ZOOM) {

                                // Leaving zoom resets the ratio to 1.5, skipping the call when it
                                // already is 1.5.
                                if (currentZoom != 1.5f) {
                                    setZoomRatio(1.5f)
                                }
                            }
                        }

                    })

            // The stored mode value is used directly as a switch position, so it only matches when
            // the map holds the modes in enum order from NORMAL at 0; with nothing stored,
            // position 0 is checked.
            val currentScannerMode = Preferences.getPreference(mActivity, SCAN_MODE, 0)
            toggleSwitch.checkedPosition = currentScannerMode
        }
    }

    internal fun showRoundIcons(show: Boolean) {
        // A call while the scale animation runs is dropped, so a pulse is never restarted midway.
        if (iconScaleAnim?.isRunning == true) {
            return
        }

        // show=true grows the icon from 1 to 1.15 and its end triggers the shrink back to 1, so
        // one call gives a 700 ms pulse.
        val animStartValue = if (show) 1f else 1.15f
        val animEndValue = if (show) 1.15f else 1f
        val animDuration = 350L

        val scaleAnim = ValueAnimator.ofFloat(animStartValue, animEndValue)

        scaleAnim.duration = animDuration
        scaleAnim.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            qrIcon.scaleX = value
            qrIcon.scaleY = value
        }
        scaleAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Shrink the icon back once it has been enlarged
                if (show) {
                    showRoundIcons(false)
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        this.iconScaleAnim = scaleAnim

        // Background tint animation for the QR icon
        val beforeColor: Int
        val afterColor: Int
        // The tint goes grey to blue (white in dark mode) while growing and back to grey while
        // shrinking.
        if (show) {
            beforeColor = colorGrey
            afterColor = if (isDarkMode()) colorWhite else colorBlue
        } else {
            beforeColor = if (isDarkMode()) colorWhite else colorBlue
            afterColor = colorGrey
        }

        // The colour animator is not kept in iconScaleAnim, so the running check above ignores it.
        val colorAnim = ValueAnimator.ofArgb(beforeColor, afterColor)
        colorAnim.duration = animDuration
        colorAnim.addUpdateListener {
            qrIcon.backgroundTintList = ColorStateList.valueOf(it.animatedValue as Int)
        }

        // Both animators are started from the main looper whatever thread called this.
        Handler(Looper.getMainLooper()).post {
            iconScaleAnim?.start()
            colorAnim.start()
        }
    }


    fun animateResizeDragView(enlarge: Boolean, code: String? = null) {

        // The waiting flag follows enlarge even when it is false; only enlarging pulses the icon
        // and vibrates.
        isWaitingExecution = enlarge

        if (!enlarge) {
            return
        }

        showRoundIcons(true)

        vibrate()
    }


    /**
     * The callback fires at most once: it is cleared afterwards, so a later call does nothing, and
     * nothing happens when none is set.
     */
    fun executeQrCodeCallback() {
        qrCodeCallback?.callback(true)
        qrCodeCallback = null
    }
}
