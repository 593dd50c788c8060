package com.Renrivo.android.slitte.initializers

import android.content.Context
import androidx.startup.Initializer
import com.Renrivo.android.slitte.manager.LoginManager

/** Gives LoginManager the app context before anything asks it for the login state. */
class LoginManagerInitializer : Initializer<LoginManager> {
    override fun create(context: Context): LoginManager {
        LoginManager.context = context.applicationContext
        return LoginManager.instance
    }

    override fun dependencies() = emptyList<Class<Initializer<*>>>()
}
