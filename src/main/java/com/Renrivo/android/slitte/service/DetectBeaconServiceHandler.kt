package com.Renrivo.android.slitte.service

import android.content.Context
import android.content.Intent
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.DetectBeaconsCallWrapper
import com.google.gson.Gson

/** Keeps the page's background beacon search (in the preferences) and starts DetectBeaconService for it. */
class DetectBeaconServiceHandler private constructor(private val context: Context) {

    /** Saves the search, starting now, and starts the service that runs it. */
    fun startBeaconSearch(call: DetectBeaconsCallWrapper.DetectBeaconCall) {
        prefs().edit().putString(KEY, Gson().toJson(DetectBeaconsCallWrapper(call, System.currentTimeMillis()))).apply()
        context.startForegroundService(Intent(context, DetectBeaconService::class.java))
    }

    fun loadSavedBeaconSearch(): DetectBeaconsCallWrapper? =
        prefs().getString(KEY, null)?.let { Gson().fromJson(it, DetectBeaconsCallWrapper::class.java) }

    private fun prefs() = context.getSharedPreferences("detectBeacons", Context.MODE_PRIVATE)

    companion object {
        private const val KEY = "savedBeaconSearch"

        /** Null until the app has a context. */
        val instance: DetectBeaconServiceHandler?
            get() = SlitteApp.appContext?.let { DetectBeaconServiceHandler(it.applicationContext) }
    }
}
