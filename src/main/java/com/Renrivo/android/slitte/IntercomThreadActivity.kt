package com.Renrivo.android.slitte

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The screen of one intercom (messages) thread; its instance tells the app whether it is shown. */
class IntercomThreadActivity : AppCompatActivity() {
    var isShown = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onResume() {
        super.onResume()
        isShown = true
    }

    override fun onPause() {
        isShown = false
        super.onPause()
    }

    /** Leaves the thread for the main screen (a site view opens there). */
    fun resumeToMain() {
        finish()
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        var instance: IntercomThreadActivity? = null
            private set
    }
}
