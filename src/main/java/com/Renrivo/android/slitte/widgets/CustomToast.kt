package com.Renrivo.android.slitte.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TypefaceSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import com.Renrivo.android.chayns.calls.action.general.ShowToast
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.typeface.CustomTypefaceSpan
import com.Renrivo.android.slitte.utils.callbacks.ICallback

class CustomToast(
    private val activity: Activity,
) {

    private var customToast: View? = null
    private var containerView: ConstraintLayout? = null
    private var fakeTextView: TextView? = null
    private var textView: TextView? = null
    private var iconView: ImageView? = null
    private var cancelView: ImageView? = null
    private var linkView: TextView? = null
    private var durationProgressView: ProgressBar? = null
    private var timerProgressView: ProgressBar? = null
    private var timerProgressTextView: TextView? = null
    private var progressAnimator: ValueAnimator? = null
    private var progressTimerAnimator: ValueAnimator? = null

    private var icon: String? = null
    private var showDurationBar: Boolean = false
    private var showDurationTimer: Boolean = false
    private var showCloseIcon: Boolean = false
    private var permanent: Boolean = false
    private var duration: Long = DURATION_DEFAULT
    private var colorType: ShowToast.ToastTypes = ShowToast.ToastTypes.NEUTRAL
    private var showToast: Boolean = false
    private var isToastVisible: Boolean = false
    private var countdownProgress: Long = 0L

    private var linkCallback: ICallback? = null
    private var closeCallback: ICallback? = null
    private var closeRunnable: Runnable? = null
    private var countDownTimer: CountDownTimer? = null

    private var isPaused: Boolean = false

    /**
     * -1 until the pre-draw listener has measured the text for the current toast.
     */
    internal var lineCount = -1
    internal var lineCountFake = -1
    private var isToastDarkMode: Boolean? = null

    companion object {
        private val TAG = CustomToast::class.java.simpleName

        private val toastList = ArrayList<CustomToast>()

        private const val CORNER_RADIUS_DP: Int = 5
        private const val STROKE_WIDTH_DP: Int = 1
        private const val CANCEL_ICON_SIZE_DP: Int = 15
        private const val CANCEL_ICON = "fa-times"
        private const val DASH_WIDTH_DP: Int = 2
        private const val DASH_GAP_DP: Int = 3

        private const val TIMER_STROKE_WIDTH_DP: Int = 4

        private const val DURATION_DEFAULT: Long = 5L * 1000 // 5s

        /**
         * The maximum value for the progress.
         */
        private const val PROGRESS_MAX = 1000

        /**
         * This function either returns a instance of the class tied to the current activity if it was already created
         * or creates a new one and returns it.
         *
         * @param activity the activity the CustomToast class will be bound to.
         */
        fun getCustomToast(activity: Activity): CustomToast {
            // One instance per activity; later calls with the same activity return the existing
            // instance.
            toastList.firstOrNull { it.activity == activity }?.let { customToast ->
                return customToast
            }

            val customToast = CustomToast(activity)
            toastList += customToast

            return customToast
        }

        /**
         * Call this function to set a new toast color the next time the toast is shown, to set a new color immediately
         * use "true" as parameter.
         *
         * @param force optional parameter which allows to force the redraw of the toast.
         */
        fun setNewColor(force: Boolean = false) {
            // Only visible toasts are recolored now; hidden ones get their colors from the forced
            // setToastColor in the next setCustomToast.
            toastList.forEach { customToast ->
                // Redraw if toast is visible
                if (customToast.isToastVisible) {
                    customToast.setToastColor(force)
                }
            }
        }

        /**
         * Pauses the running animation and timer of the toast attached to the given activity.
         */
        fun pauseToast(activity: Activity) {
            toastList.firstOrNull { it.activity == activity }?.pause()
        }

        /**
         * Resumes the running animation and timer of the toast attached to the given activity.
         */
        fun resumeToast(activity: Activity) {
            toastList.firstOrNull { it.activity == activity }?.resume()
        }

        /**
         * Use this function if you want to destroy a CustomToast instance attached to the given activity, for example
         * in the onDestroy() function of your activity.
         *
         * @param activity the activity the CustomToast class is bound to.
         */
        fun destroyToast(activity: Activity) {
            val toast = toastList.firstOrNull { it.activity == activity }
            toastList.removeAll { it.activity == activity }

            // Closing runs on the UI thread. If the activity has no toast, the posted block does
            // nothing.
            activity.runOnUiThread { toast?.closeImmediately() }
        }

    }

    /**
     * This function adds a custom toast to the given activity.
     *
     * @param title a title text to show before the description text, can be null.
     * @param description the description text to show, can be null.
     * @param linkText the link text which can be clicked to start a callback function,
     *        can be null if no link is needed.
     * @param icon the icon that is shown in the toast, can be null.
     * @param type the color type for the toast, either neutral, success, error or warning.
     * @param showDurationBar boolean if the duration bar of the toast is needed.
     * @param showDurationTimer boolean if the timer of the toast is needed.
     * @param showCloseIcon boolean if the close icon is needed.
     * @param permanent boolean if the toast stays visible after the duration has passed.
     * @param show boolean if we need to show the toast.
     * @param duration the duration how long the toast should be show when 'permanent' is false.
     * @param callback the callback function which will be executed when the link is clicked, can be null.
     * @param onCloseCallback optional callback function which will be executed when the toast is dismissed.
     */
    fun setCustomToast(
        title: String?,
        description: String?,
        linkText: String?,
        icon: String?,
        type: ShowToast.ToastTypes = ShowToast.ToastTypes.NEUTRAL,
        showDurationBar: Boolean = false,
        showDurationTimer: Boolean = false,
        showCloseIcon: Boolean = false,
        permanent: Boolean = false,
        show: Boolean = true,
        duration: Long = DURATION_DEFAULT,
        callback: ICallback?,
        onCloseCallback: ICallback?,
    ) {
        // The view is inflated once per instance and reused. The later findViewById calls search
        // the inflated view itself, so they find children even before the posted addView has run.
        if (this.customToast == null) {
            // Inflate toast view and add it to the content view
            val mainContainer = activity.findViewById<ViewGroup>(android.R.id.content)
                ?: return
            val customToast = activity.layoutInflater.inflate(R.layout.custom_toast, null, false)
                ?: return
            this.customToast = customToast

            activity.runOnUiThread { mainContainer.addView(this.customToast) }
        }

        // closeImmediately fires the current closeCallback; clearing it afterwards keeps a later
        // close from firing it again.
        if (!show) {
            closeImmediately()
            closeCallback = null

            return
        }

        if (isToastVisible) {
            closeImmediately()
        }

        // Every field must be assigned before the setters below, because setToastColor,
        // setDescription, setCallbacks and setTimer read these fields rather than the parameters.
        this.showCloseIcon = showCloseIcon
        this.showDurationBar = showDurationBar
        this.showDurationTimer = showDurationTimer
        this.duration = duration
        this.showToast = show
        this.permanent = permanent
        this.icon = icon
        this.colorType = type
        closeCallback = onCloseCallback
        linkCallback = callback

        // Sets color of toast
        setToastColor(true)
        // Sets description of toast
        setDescription(
            description = description,
            title = title,
            linkText = linkText,
        )
        // Sets callbacks on cancel and link view
        setCallbacks()
        // Sets link text of toast if linkText != null
        setLinkText(linkText)
        setTimer()

        // Show toast after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            // Progress and countdown start only here, so the duration is counted from when the
            // toast becomes visible, 200 ms after this call.
            showToast(true)
        }, 200)
    }

    /**
     * Hiding uses INVISIBLE, so the view stays attached and is reused by the next setCustomToast.
     */
    private fun showToast(show: Boolean) {

        customToast?.let { toast ->
            activity.runOnUiThread {
                // Progress is reset before the animators start so a reused toast does not begin
                // partly filled.
                if (show) {
                    countdownProgress = 0
                    durationProgressView?.progress = 0
                    timerProgressView?.progress = 0
                }

                // Toggle toast visibility
                toast.visibility = if (show) {
                    isPaused = false
                    isToastVisible = true
                    View.VISIBLE
                } else {
                    isToastVisible = false
                    View.INVISIBLE
                }

                if (show) {

                    // With a duration bar, the animator's end listener closes the toast. Otherwise
                    // the CountDownTimer posts closeRunnable on finish. The circle animator only
                    // draws progress.
                    if (showDurationBar) {
                        progressAnimator?.start()
                    } else {
                        progressTimerAnimator?.start()
                        countDownTimer?.start()
                    }
                }
            }
        }
    }

    fun setToastColor(force: Boolean = false) {
        // showToast only becomes true once setCustomToast has run with show true. Before that,
        // only a forced call recolors.
        if (!showToast && !force) return

        var backgroundColor = ContextCompat.getColor(activity, R.color.neutral_102)
        var borderColor = ContextCompat.getColor(activity, R.color.neutral_109)
        var fontColor = ContextCompat.getColor(activity, R.color.neutral_109)
        var descFontColor = Color.BLACK
        // Elvis binds tighter than ==, so this reads (location mode, or LIGHT when there is no
        // SlitteActivity) == DARK, or the app-wide dark mode is on.
        val isToastDarkMode = SlitteActivity.instance?.locationColorMode ?: ColorManager.MODE.LIGHT == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(activity)

        // The last applied mode is cached. The first call always redraws because the cache starts
        // as null. Later calls redraw only when the mode changed or force is true.
        if (isToastDarkMode != this.isToastDarkMode) {
            this.isToastDarkMode = isToastDarkMode
        } else if (!force) {
            return
        }

        // Description text is black in light mode and white in dark mode.
        if (isToastDarkMode) {
            descFontColor = Color.WHITE
        }

        when (colorType) {
            ShowToast.ToastTypes.NEUTRAL -> {
                backgroundColor =
                    ContextCompat.getColor(activity, if (isToastDarkMode) R.color.neutral_1 else R.color.neutral_102)
                borderColor =
                    ContextCompat.getColor(activity, if (isToastDarkMode) R.color.neutral_2 else R.color.neutral_109)
                fontColor = if (isToastDarkMode) Color.WHITE else ContextCompat.getColor(activity, R.color.neutral_109)
            }
            ShowToast.ToastTypes.SUCCESS -> {
                backgroundColor =
                    ContextCompat.getColor(activity, if (isToastDarkMode) R.color.green_1 else R.color.green_4)
                borderColor =
                    ContextCompat.getColor(activity, if (isToastDarkMode) R.color.green_2 else R.color.green_1)
                fontColor = if (isToastDarkMode) Color.WHITE else ContextCompat.getColor(activity, R.color.green_1)
            }
            ShowToast.ToastTypes.WARNING -> {
                backgroundColor =
                    ContextCompat.getColor(activity, if (isToastDarkMode) R.color.yellow_1 else R.color.yellow_4)
                borderColor =
                    ContextCompat.getColor(activity, if (isToastDarkMode) R.color.yellow_2 else R.color.yellow_1)
                fontColor = if (isToastDarkMode) Color.WHITE else ContextCompat.getColor(activity, R.color.yellow_1)
            }
            ShowToast.ToastTypes.ERROR -> {
                backgroundColor =
                    ContextCompat.getColor(activity, if (isToastDarkMode) R.color.red_1 else R.color.red_4)
                borderColor =
                    ContextCompat.getColor(activity, if (isToastDarkMode) R.color.red_2 else R.color.red_1)
                fontColor = if (isToastDarkMode) Color.WHITE else ContextCompat.getColor(activity, R.color.red_1)
            }
        }

        setToastBackgroundDrawable(backgroundColor, borderColor)
        setCancelIcon(fontColor)
        setIcon(fontColor)
        setLinkColor(fontColor)
        setDurationProgressColor(fontColor)
        setProgressTimerTextColor(fontColor)
        setProgressTimerColor(fontColor)
        setDescriptionTextColor(descFontColor)
    }

    private fun setDescriptionTextColor(color: Int) {
        if (textView == null) {
            textView = customToast?.findViewById(R.id.toast_text)
        }

        textView?.let { textView ->
            activity.runOnUiThread {
                textView.setTextColor(color)
            }
        }
    }

    /**
     * The visible text holds title and description. The hidden fake text also appends a space and
     * the link text. Comparing their line counts tells setLinkText whether the link fits on the
     * last description line.
     */
    private fun setDescription(title: String?, description: String?, linkText: String?) {
        // -1 means "not measured yet". setLinkText waits until both counts are measured again for
        // the new text.
        lineCount = -1
        lineCountFake = -1

        if (textView == null) {
            textView = customToast?.findViewById(R.id.toast_text)
        }
        if (fakeTextView == null) {
            fakeTextView = customToast?.findViewById(R.id.toast_text_fake)
        }

        textView?.let { textView ->

            val textSequence = "${title ?: ""}${if (title != null) " " else ""}${description ?: ""}"
            val builder = SpannableStringBuilder(textSequence)

            val fakeTextSequence = "${title ?: ""}${if (title != null) " " else ""}${description ?: ""} ${linkText ?: ""}"
            val fakeBuilder = SpannableStringBuilder(fakeTextSequence)

            if (title != null) {
                builder.setSpan(
                    CustomTypefaceSpan("", Typeface.DEFAULT_BOLD),
                    0, title.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
                fakeBuilder.setSpan(
                    CustomTypefaceSpan("", Typeface.DEFAULT_BOLD),
                    0, title.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
                builder.setSpan(
                    TypefaceSpan("sans-serif"),
                    title.length, builder.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
                fakeBuilder.setSpan(
                    TypefaceSpan("sans-serif"),
                    title.length, fakeBuilder.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            } else {
                builder.setSpan(
                    TypefaceSpan("sans-serif"),
                    0, builder.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
                fakeBuilder.setSpan(
                    TypefaceSpan("sans-serif"),
                    0, fakeBuilder.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }

            var params = textView.layoutParams as? LinearLayout.LayoutParams?

            params?.topMargin = if (showDurationTimer) {
                (8 * activity.resources.displayMetrics.density).toInt()
            } else {
                0
            }
            params?.marginStart = if (showDurationTimer) {
                (42 * activity.resources.displayMetrics.density).toInt()
            } else {
                0
            }

            activity.runOnUiThread {
                params?.let { params ->
                    textView.layoutParams = params
                }

                textView.text = builder
                fakeTextView?.text = fakeBuilder
                // Each listener runs just before the next draw of its view. Whichever runs second
                // sees both counts set and places the link; the first returns early in
                // setLinkText.
                OneShotPreDrawListener.add(textView) {
                    lineCount = textView.lineCount
                    setLinkText(linkText)
                }
                fakeTextView?.let { view ->
                    OneShotPreDrawListener.add(view) {
                        lineCountFake = view.lineCount
                        setLinkText(linkText)
                    }
                }
            }
        }
    }

    /**
     * The direct call from setCustomToast runs while both counts are still -1, so it does nothing.
     * The link is placed only by the pre-draw listeners in setDescription.
     */
    internal fun setLinkText(linkText: String?) {
        // Return if lineCount or lineCountFake is -1 because OneShotPreDrawListener.add() in setDescription()
        // is executed asynchronously
        if (lineCount == -1 || lineCountFake == -1) return

        // Hide link text if it's not needed
        if (linkText == null) {
            // Hide link text
            activity.runOnUiThread {
                linkView?.visibility = View.GONE
            }
            return
        }

        if (linkView == null) {
            linkView = customToast?.findViewById(R.id.toast_link)
        }

        // Set link text if it's needed
        val layoutParams = linkView?.layoutParams as? LinearLayout.LayoutParams?

        /*
            If lineCount == lineCountFake the link text fits into the last line of the description, so the link text
            is moved up by the amount of lineHeight.
         */
        val additionToMarginTop = if (lineCount != -1 && lineCountFake != -1 && lineCount == lineCountFake) {
            (linkView?.lineHeight ?: 0) * (-1)
        } else {
            0
        }
        // setMargins also zeroes start, end and bottom margins.
        layoutParams?.setMargins(0, additionToMarginTop, 0, 0)

        activity.runOnUiThread {
            linkView?.let { linkView ->
                linkView.text = linkText
                linkView.visibility = View.VISIBLE
                layoutParams?.let { layoutParams ->
                    linkView.layoutParams = layoutParams
                }
            }
        }
    }

    private fun setTimer() {
        if (showDurationBar) {
            if (durationProgressView == null) {
                durationProgressView = customToast?.findViewById(R.id.toast_progress)
            }

            // Set max progress
            durationProgressView?.let { progressView ->
                progressView.max = PROGRESS_MAX

                // Counts 0 to PROGRESS_MAX over the whole duration. Example: 5000 ms gives about
                // one progress step every 5 ms.
                progressAnimator = ValueAnimator.ofInt(0, progressView.max)
                progressAnimator?.let { progressAnimator ->
                    progressAnimator.duration = duration
                    progressAnimator.addUpdateListener { animation: ValueAnimator ->
                        progressView.progress = animation.animatedValue as Int
                    }
                    progressAnimator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)

                            // A permanent toast keeps showing after the bar fills; only the close
                            // icon or link closes it.
                            if (!permanent) {
                                showToast(false)
                                closeCallback?.callback()
                            }
                        }
                    })
                }
            }
        }
        else {
            if (showDurationTimer) {

                // Show the initial remaining seconds
                val durationSeconds = (duration / 1000).toInt()
                activity.runOnUiThread {
                    timerProgressTextView?.text = durationSeconds.toString()
                }

                // Set max progress
                timerProgressView?.let { progressTimerView ->
                    progressTimerView.max = PROGRESS_MAX
                    progressTimerAnimator = ValueAnimator.ofInt(0, progressTimerView.max)
                    progressTimerAnimator?.let { progressTimerAnimator ->
                        progressTimerAnimator.duration = duration
                        progressTimerAnimator.addUpdateListener { animation ->
                            progressTimerView.progress = animation.animatedValue as Int
                        }
                    }
                }

            }

            // The CountDownTimer is created whenever there is no duration bar, even without a
            // visible timer, because its onFinish is what closes the toast.
            setCountDownTimer(duration)
        }
    }

    private fun setCountDownTimer(duration: Long) {
        // onTick first fires right at start(), then about every 1000 ms. countdownProgress keeps
        // the remaining ms for resume().
        countDownTimer = object : CountDownTimer(/* millisInFuture = */duration, /* countDownInterval = */ 1000) {
            override fun onTick(millisUntilFinished: Long) {

                countdownProgress = millisUntilFinished

                // Set remaining seconds to TextView
                if (showDurationTimer) {
                    // Rounds to the nearest second, e.g. 4999 ms shows 5 and 1400 ms shows 1.
                    val roundedSeconds = Math.round(millisUntilFinished / 1000.0)
                    activity.runOnUiThread {
                        timerProgressTextView?.text = roundedSeconds.toString()
                    }
                }
            }

            // closeRunnable is built in setCallbacks. It closes only non-permanent toasts and
            // leaves permanent ones on screen.
            override fun onFinish() {
                closeRunnable?.let { closeRunnable ->
                    Handler(Looper.getMainLooper()).post(closeRunnable)
                }
            }
        }
    }

    private fun setDurationProgressColor(color: Int) {
        // Get duration bar progress view
        if (durationProgressView == null) {
            durationProgressView = customToast?.findViewById(R.id.toast_progress)
        }

        durationProgressView?.let { durationProgressView ->

            if (!showDurationBar) {
                activity.runOnUiThread {
                    durationProgressView.visibility = View.GONE
                }

                return
            }

            // Convert the color to a hex string and replace its alpha with 0x26
            val alphaValue = "26"
            // Drops the first two hex digits (the alpha byte) and prefixes 26, i.e. alpha 0x26 =
            // 38 of 255. Example: opaque 0xFF1A2B3C gives "1a2b3c", parsed as #261A2B3C.
            val colorWithoutAlpha = Integer.toHexString(color).substring(2)
            val colorWith25Alpha: Int = Color.parseColor("#$alphaValue$colorWithoutAlpha")

            activity.runOnUiThread {
                durationProgressView.progressTintList = ColorStateList.valueOf(color)
                durationProgressView.progressBackgroundTintList = ColorStateList.valueOf(colorWith25Alpha)
                durationProgressView.visibility = View.VISIBLE
            }
        }
    }

    private fun setProgressTimerColor(color: Int) {
        // Get timer progress view
        if (timerProgressView == null) {
            timerProgressView = customToast?.findViewById(R.id.toast_progress_circle)
        }

        timerProgressView?.let { progressTimerView ->

            if (!showDurationTimer) {
                activity.runOnUiThread {
                    progressTimerView.visibility = View.GONE
                }

                return
            }

            // Convert the color to a hex string and replace its alpha with 0x26
            val alphaValue = "26"
            // Same alpha replacement as the duration bar: the timer circle's background track
            // becomes a faint version of the font color.
            val colorWithoutAlpha = Integer.toHexString(color).substring(2)
            val colorWith25Alpha: Int = Color.parseColor("#$alphaValue$colorWithoutAlpha")

            activity.runOnUiThread {
                progressTimerView.progressTintList = ColorStateList.valueOf(color)
                progressTimerView.progressBackgroundTintList = ColorStateList.valueOf(colorWith25Alpha)
                progressTimerView.visibility = View.VISIBLE
            }
        }
    }

    private fun setProgressTimerTextColor(color: Int) {
        // Get timer progress text view
        if (timerProgressTextView == null) {
            timerProgressTextView = customToast?.findViewById(R.id.toast_timer)
        }

        timerProgressTextView?.let { timerProgressTextView ->

            if (!showDurationTimer) {
                activity.runOnUiThread {
                    timerProgressTextView.visibility = View.GONE
                }

                return
            }

            activity.runOnUiThread {
                timerProgressTextView.setTextColor(color)
                timerProgressTextView.visibility = View.VISIBLE
            }
        }
    }

    private fun setLinkColor(color: Int) {

        if (linkView == null) {
            linkView = customToast?.findViewById(R.id.toast_link)
        }

        linkView?.let { linkView ->

            val dashLayerUnderline = ContextCompat.getDrawable(activity, R.drawable.dashed_underline) as? LayerDrawable
            val gradientDrawable = dashLayerUnderline?.findDrawableByLayerId(R.id.dashed_line) as? GradientDrawable

            activity.runOnUiThread {
                linkView.setTextColor(color)

                gradientDrawable?.setStroke((STROKE_WIDTH_DP * activity.resources.displayMetrics.density).toInt(), color)

                dashLayerUnderline?.let { underline ->
                    linkView.background = underline
                }
            }
        }
    }

    private fun setCallbacks() {
        // Only hides and notifies; the animators and timer have already finished when this runs
        // from onFinish.
        closeRunnable = Runnable {
            if (!permanent) {
                showToast(false)
                closeCallback?.callback()
            }
        }

        if (cancelView == null) {
            cancelView = customToast?.findViewById(R.id.toast_cancel)
        }
        activity.runOnUiThread {
            cancelView?.let { cancelView ->
                cancelView.setOnClickListener {
                    closeImmediately()
                }
            }
        }

        if (linkView == null) {
            linkView = customToast?.findViewById(R.id.toast_link)
        }
        activity.runOnUiThread {
            linkView?.let { linkView ->
                linkView.setOnClickListener {
                    // The link callback runs before closing, so it fires before closeCallback.
                    linkCallback?.callback()
                    closeImmediately()
                }
            }
        }
    }

    /**
     * Listeners are removed before cancel() because cancelling fires onAnimationEnd, and the
     * duration-bar listener would then call showToast(false) and closeCallback a second time. The
     * CountDownTimer is cancelled too, so its onFinish never posts closeRunnable after a manual
     * close.
     */
    private fun closeImmediately() {
        countDownTimer?.cancel()

        progressAnimator?.apply {
            removeAllListeners()
            cancel()
        }

        progressTimerAnimator?.apply {
            removeAllListeners()
            cancel()
        }

        // closeCallback fires even if the toast was not visible, e.g. on a show=false call.
        showToast(false)
        closeCallback?.callback()
    }

    private fun setToastBackgroundDrawable(backgroundColor: Int, borderColor: Int) {

        if (containerView == null) {
            containerView = customToast?.findViewById(R.id.toast_container)
        }

        containerView?.let { containerView ->

            val shape = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(backgroundColor)
                // Example: density 3.0 gives a 3 px stroke and a 15 px corner radius.
                setStroke((STROKE_WIDTH_DP * activity.resources.displayMetrics.density).toInt(), borderColor)
                cornerRadius = CORNER_RADIUS_DP * activity.resources.displayMetrics.density
            }

            activity.runOnUiThread {
                containerView.background = shape
            }
        }
    }

    private fun setCancelIcon(@ColorInt color: Int) {

        if (cancelView == null) {
            cancelView = customToast?.findViewById(R.id.toast_cancel)
        }

        // Setting cancel icon to toast
        cancelView?.let { cancelView ->

            if (!showCloseIcon) {
                activity.runOnUiThread {
                    cancelView.visibility = View.GONE
                }

                return
            }

            // If the icon name is unknown, nothing is set and the view keeps its previous image
            // and visibility.
            val cancelIcon = FAIconManager.getInstance(SlitteApp.appContext).getFAIcon(CANCEL_ICON) ?: return
            val cancelIconDrawable = FAIconManager.getInstance(SlitteApp.appContext).getIconDrawable(
                SlitteApp.appContext,
                cancelIcon,
                Iconify.FAIconStyle.REGULAR,
                (CANCEL_ICON_SIZE_DP *
                        activity.resources.displayMetrics.density).toInt(),
                (CANCEL_ICON_SIZE_DP *
                        activity.resources.displayMetrics.density).toInt(),
                color,
                false,
                0,
            )

            // The cast returns null if the parent is not a ConstraintLayout, and then the margin
            // is skipped.
            var params = cancelView.layoutParams as? ConstraintLayout.LayoutParams

            params?.topMargin = if (showDurationTimer) {
                (8 * activity.resources.displayMetrics.density).toInt()
            }
            else {
                0
            }

            activity.runOnUiThread {
                params?.let { params ->
                    cancelView.layoutParams = params
                }

                cancelView.setImageDrawable(cancelIconDrawable)
                cancelView.visibility = View.VISIBLE
            }
        }
    }

    private fun setIcon(@ColorInt color: Int) {

        if (iconView == null) {
            iconView = customToast?.findViewById(R.id.toast_icon)
        }

        // Setting icon to toast
        iconView?.let { iconView ->

            if (icon == null) {
                activity.runOnUiThread {
                    iconView.visibility = View.GONE
                }

                return
            }

            // The toast icon uses the same 15 dp size as the close icon, tinted with the type's
            // font color.
            val cancelIcon = FAIconManager.getInstance(SlitteApp.appContext).getFAIcon(icon) ?: return
            val cancelIconDrawable = FAIconManager.getInstance(SlitteApp.appContext).getIconDrawable(
                SlitteApp.appContext,
                cancelIcon,
                Iconify.FAIconStyle.REGULAR,
                (CANCEL_ICON_SIZE_DP *
                        activity.resources.displayMetrics.density).toInt(),
                (CANCEL_ICON_SIZE_DP *
                        activity.resources.displayMetrics.density).toInt(),
                color,
                false,
                0,
            )

            activity.runOnUiThread {
                iconView.setImageDrawable(cancelIconDrawable)
                iconView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Acts only on a visible, paused toast, so repeated resume calls are ignored.
     */
    private fun resume() {
        if (!isToastVisible) return

        if (!isPaused) return

        isPaused = false

        val progress = if (showDurationBar) {
            (progressAnimator?.animatedValue as? Int) ?: 0
        }
        else if (showDurationTimer) {
            (progressTimerAnimator?.animatedValue as? Int) ?: 0
        }
        else {
            ((1 - countdownProgress / duration) * PROGRESS_MAX).toInt()
        }

        // A cancelled CountDownTimer cannot continue, so a new one is built for the remaining
        // countdownProgress ms.
        if (!showDurationBar) {
            setCountDownTimer(countdownProgress)
        }

        activity.runOnUiThread {

            if (showDurationTimer) {
                timerProgressView?.progress = progress
                progressTimerAnimator?.resume()
            }
            else if (showDurationBar) {
                durationProgressView?.progress = progress
                progressAnimator?.resume()
            }

            if (!showDurationBar) {
                countDownTimer?.start()
            }
        }
    }

    /**
     * isPaused is set at once, so a second pause before the posted UI work runs is ignored.
     */
    private fun pause() {
        if (!isToastVisible) return

        if (isPaused) return

        isPaused = true

        activity.runOnUiThread {
            countDownTimer?.cancel()
            progressAnimator?.pause()
            progressTimerAnimator?.pause()
        }
    }

    /** --------------------------------------------------------------------------------------------  **/
    /** --------------------------------------------------------------------------------------------  **/

    /**
     * This function adds a toast with a counting timer to the given activity.
     *
     * @param title a title text to show before the description text, can be null.
     * @param description the description text to show, can be null.
     * @param linkText the link text which can be clicked to start a callback function,
     *        can be null if no link is needed.
     * @param type the color type for the toast.
     * @param showCloseIcon boolean if the close icon is needed.
     * @param show boolean if we need to show the toast.
     * @param duration the duration how long the toast should be show.
     * @param callback the callback function which will be executed when the link is clicked, can be null.
     * @param onCloseCallback optional callback function which will be executed when the toast is dismissed.
     */
    fun setQRTimer(
        title: String?,
        description: String?,
        linkText: String?,
        type: ShowToast.ToastTypes = ShowToast.ToastTypes.NEUTRAL,
        showCloseIcon: Boolean = false,
        show: Boolean = true,
        duration: Long = DURATION_DEFAULT,
        callback: ICallback? = null,
        onCloseCallback: ICallback? = null,
    ) {

        // Fixed options for this toast: circular timer, no duration bar, no icon, never permanent.
        setCustomToast(
            title = title,
            description = description,
            linkText = linkText,
            icon = null,
            type = type,
            showDurationBar = false,
            showDurationTimer = true,
            showCloseIcon = showCloseIcon,
            permanent = false,
            show = show,
            duration = duration,
            callback = callback,
            onCloseCallback = onCloseCallback,
        )
    }
}
