package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.slitte.utils.Preferences

/**
 * The login start screen: the app's name and a login button that opens the login dialog (TobitLoginActivity) over
 * it, at once when started with OPEN_LOGIN_DIALOG. A small wait cursor shows until the dialog is visible.
 */
class StartLoginActivity : AppCompatActivity() {
    private lateinit var btnStartLogin: Button
    private lateinit var pbSmallWaitCursor: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the data-privacy consent the consent screen comes first; it comes back here with the deep link.
        if (!Preferences.getPreference(this, DataPrivacyActivity.PREF_DATA_PRIVACY_GRANTED, false)) {
            startActivity(Intent(this, DataPrivacyActivity::class.java).setAction(intent.action).setData(intent.data))
            finish()
            return
        }
        instance = this
        setContentView(R.layout.activity_start_login)
        btnStartLogin = findViewById(R.id.btnStartLogin)
        pbSmallWaitCursor = findViewById(R.id.pbSmallWaitCursor)
        btnStartLogin.setOnClickListener { openLoginDialog() }
        if (intent.getBooleanExtra(OPEN_LOGIN_DIALOG, false)) openLoginDialog()
    }

    private fun openLoginDialog() {
        btnStartLogin.visibility = View.INVISIBLE
        pbSmallWaitCursor.visibility = View.VISIBLE
        startActivity(Intent(this, TobitLoginActivity::class.java))
    }

    fun onTobitLoginActivityCreated() {
        btnStartLogin.visibility = View.INVISIBLE
    }

    /** The dialog was closed: the start screen shows its button again. */
    fun resetLogin() {
        hideSmallWaitCursor()
        startButtonsAnimation()
    }

    fun startButtonsAnimation() {
        btnStartLogin.alpha = 0f
        btnStartLogin.visibility = View.VISIBLE
        btnStartLogin.animate().alpha(1f).setDuration(300).start()
    }

    fun hideSmallWaitCursor() {
        pbSmallWaitCursor.visibility = View.GONE
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        const val OPEN_LOGIN_DIALOG = "OPEN_LOGIN_DIALOG"
        var instance: StartLoginActivity? = null
            private set
    }
}
