package com.Renrivo.android.slitte.qrscanner

import android.content.Context
import com.Renrivo.android.slitte.manager.LoginManager

/** Whether a site opened from the app logs the user in by itself. */
object LocationAutoLoginHelper {
    /** A user logged in to the app is logged in on the site too. */
    fun shouldAutoLogin(context: Context?, siteId: String?): Boolean = LoginManager.instance.isLoggedIn
}
