/*
 * Shows a login screen that blocks use of the app until the user signs in. Its button hands the
 * login to LoginManager using SlitteActivity's instance, and its text, button and background
 * colors come from ColorManager and the default color scheme. A rotation ContentObserver is
 * registered in onCreate and unregistered in onDestroy. Back must be pressed twice within 500 ms
 * to close all activities and end the process.
 */
package com.Renrivo.android.slitte

import android.database.ContentObserver
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.slitte.databinding.ActivityForceloginBinding
import com.Renrivo.android.slitte.manager.LoginManager
import kotlin.system.exitProcess

class ForceLoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityForceloginBinding
    /**
     * These views are read through the binding on each access, so they can be used only after
     * onCreate has inflated it.
     */
    private val btnLogin get() = binding.btnForceLogin
    private val clForceLogin get() = binding.clForceLogin
    private val forceLogin get() = binding.tvForceLogin
    private val forceLoginDesc get() = binding.tvForceLogingDesc

    private var rotationObserver: ContentObserver? = null

    /** Set after the first back press; a second press before it is reset exits the app */
    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreenFlags()
        SlitteApp.setActivityRotation(this)
        rotationObserver = registerRotationSensor(this)

        super.onCreate(savedInstanceState)

        binding = ActivityForceloginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val textColor = ColorManager.getINSTANCE().menuActiveText
        forceLogin.setTextColor(textColor)
        forceLoginDesc.setTextColor(textColor)
        btnLogin.setOnClickListener {
            // Needs SlitteActivity.instance to be set when the button is tapped, because the !!
            // throws on null.
            LoginManager.instance.login(SlitteActivity.instance!!, false)
        }

        var buttonBackground = ContextCompat.getDrawable(this, R.drawable.rounded_corner)
        if (buttonBackground != null) {
            // mutate() keeps the color filter from tinting other views that share this drawable
            // resource.
            buttonBackground.mutate()
            buttonBackground.setColorFilter(SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP)
        }
        btnLogin.background = buttonBackground

        clForceLogin.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
    }

    override fun onDestroy() {
        if (rotationObserver != null) {
            unregisterRotationObserver(this, rotationObserver!!)
        }

        super.onDestroy()
    }

    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            // finishAffinity closes every activity in this task's affinity, and exitProcess(0)
            // then ends the process.
            finishAffinity()
            exitProcess(0)
        } else {
            doubleBackToExitPressedOnce = true
            Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT).show()
            // Clears the flag after 500 ms, so a second press later than that only shows the toast
            // again.
            Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 500)
        }
    }

    private fun setFullscreenFlags() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        supportActionBar?.hide()
    }
}
