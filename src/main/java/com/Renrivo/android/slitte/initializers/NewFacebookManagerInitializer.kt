/*
 * Runs at app startup through AndroidX App Startup to prepare Facebook login, and returns the
 * shared NewFacebookManager singleton as this initializer's component.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context
import android.text.TextUtils
import androidx.startup.Initializer
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.FacebookSDKManager
import com.Renrivo.android.slitte.manager.LoginManager

class NewFacebookManagerInitializer : Initializer<NewFacebookManager> {

    override fun create(context: Context): NewFacebookManager {
        // Called before the app id check, so the access token setup happens even when SDK
        // initialization is skipped.
        LoginManager.instance.initFBAccessToken()
        if (!TextUtils.isEmpty(context.resources.getString(R.string.facebook_app_id))) {
            FacebookSDKManager.get(context).sdkInitialize()
        }
        if (SlitteApp.isDebug) {
            FacebookSDKManager.get(context).stethoInitializeWithDefaults()
        }
        return NewFacebookManager.getINSTANCE()
    }

    /**
     * App Startup runs LoginManagerInitializer before this create method.
     */
    override fun dependencies(): MutableList<Class<out Initializer<*>>> =
        mutableListOf(
            LoginManagerInitializer::class.java,
        )
}
