package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.data.Callback

/**
 * Lets the screen blink in a colour (startScreenBlinker): the pattern is on/off durations in ms,
 * played count times over the whole window. The page is answered true when the pattern has run,
 * false when it was stopped or could not start.
 */
class ScreenBlinkManager(private val activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private var overlay: View? = null
    private var running: Callback<Any>? = null

    fun startScreenBlinker(enabled: Boolean, pattern: ArrayList<Int>, count: Int, color: String, callback: Callback<Any>) {
        stop()
        if (!enabled) {
            callback.callback(false)
            return
        }
        val parsed = try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            callback.callback(false)
            return
        }
        if (pattern.isEmpty() || count <= 0) {
            callback.callback(false)
            return
        }
        val view = View(activity).apply { setBackgroundColor(parsed); visibility = View.GONE }
        (activity.window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay = view
        running = callback
        var delay = 0L
        repeat(count) {
            pattern.forEachIndexed { i, duration ->
                handler.postDelayed({ view.visibility = if (i % 2 == 0) View.VISIBLE else View.GONE }, delay)
                delay += duration
            }
        }
        handler.postDelayed({ finish(true) }, delay)
    }

    /** Stops a running blinker; its page is answered false. */
    fun stop() {
        finish(false)
    }

    private fun finish(done: Boolean) {
        handler.removeCallbacksAndMessages(null)
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
        running?.callback(done)
        running = null
    }
}
