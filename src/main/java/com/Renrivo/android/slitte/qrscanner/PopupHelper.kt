package com.Renrivo.android.slitte.qrscanner

import android.app.Activity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView

/** Short animated hints over the scanner panel. */
object PopupHelper {
    /** Shows [view] inside [root] with [animRes] after [delayMs], raised by [elevation]; then runs [onEnd]. */
    @JvmStatic
    fun fade(activity: Activity, root: View, view: View, animRes: Int, onEnd: Runnable?, delayMs: Int, elevation: Float) {
        activity.runOnUiThread {
            if (!root.isAttachedToWindow && root.parent == null) return@runOnUiThread
            view.elevation = elevation
            view.visibility = View.VISIBLE
            val anim = AnimationUtils.loadAnimation(activity, animRes)
            anim.startOffset = delayMs.toLong()
            view.startAnimation(anim)
            onEnd?.let { view.postDelayed(it, delayMs + anim.duration) }
        }
    }

    /** Shows [textRes] in [textView] for [durationMs], then the text it had before. */
    @JvmStatic
    fun tempChangeText(activity: Activity, textRes: Int, animRes: Int, durationMs: Int, textView: TextView) {
        activity.runOnUiThread {
            val before = textView.text
            textView.setText(textRes)
            textView.startAnimation(AnimationUtils.loadAnimation(activity, animRes))
            textView.postDelayed({
                textView.text = before
                textView.startAnimation(AnimationUtils.loadAnimation(activity, animRes))
            }, durationMs.toLong())
        }
    }
}
