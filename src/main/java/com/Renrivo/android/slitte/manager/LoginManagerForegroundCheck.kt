/*
 * Checks whether the app is in the foreground, stores the answer in SlitteApp.isAppForeground, and
 * on foreground starts SlitteDataService to request user data. run requires LoginManager.context
 * to be set, because it is force-unwrapped.
 */
package com.Renrivo.android.slitte.manager

import android.content.Context
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.widgets.ForegroundCheckTask

internal class LoginManagerForegroundCheck {
    suspend fun run() {
        val task = ForegroundCheckTask()
        task.executeTask(
            LoginManager.context!!,
            Callback { isForeground: Boolean -> onForegroundChecked(isForeground) })
    }

    private fun onForegroundChecked(isForeground: Boolean) {
        // Update app in foreground
        SlitteApp.isAppForeground = isForeground

        // Request the user data. Only if we come to the foreground
        if (isForeground) {
            val appContext: Context? = LoginManager.context
            // The context is read again when the check completes, and the service start is skipped
            // if it is null.
            appContext?.startService(
                SlitteDataService.DataIntentFactory.createDataRequestIntent(
                    Globals.eDataTypes.User
                )
            )
        }
    }
}
