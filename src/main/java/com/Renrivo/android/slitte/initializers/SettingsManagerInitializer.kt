/*
 * Stores the application context, initializes the data service, then returns the SettingsManager
 * singleton without waiting for a background foreground check. That check runs on
 * Dispatchers.Default and stores its result in SlitteApp.isAppForeground, and only a true result
 * starts the data service with a settings request.
 */
package com.Renrivo.android.slitte.initializers

import android.content.Context
import androidx.startup.Initializer
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.widgets.ForegroundCheckTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsManagerInitializer : Initializer<SettingsManager> {
    override fun create(context: Context): SettingsManager {
        SlitteApp.appContext = context
        SlitteDataService.initialize(context)
        CoroutineScope(Dispatchers.Default).launch {
            ForegroundCheckTask().executeTask(context) {
                SlitteApp.isAppForeground = it
                if (it) {
                    // Skipped when the app is in the background, so no settings request is sent
                    // then.
                    context.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings))
                }
            }
        }
        return SettingsManager.getINSTANCE(context)
    }

    override fun dependencies() = emptyList<Class<Initializer<*>>>()
}
