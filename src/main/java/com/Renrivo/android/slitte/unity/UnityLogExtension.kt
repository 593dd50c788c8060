/*
 * Turns a JSON log entry from Unity into a call on the matching Log level, with its logData
 * attached under the key data.
 */
package com.Renrivo.android.slitte.unity

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

internal fun Log.unityLog(tag: String, message: String) {
    try {
        // Gson yields null for empty input, so that case is reported as the same parse failure.
        val unityLogEntry = Gson().fromJson(message, UnityLog::class.java)
            ?: throw JsonSyntaxException("Empty unity log")
        val logData = LogData().add("data", unityLogEntry.logData)

        // An unrecognised logLevel logs nothing.
        when (unityLogEntry.logLevel) {
            "LOG_INFO" -> Log.i(tag, unityLogEntry.message, logData)
            "LOG_WARNING" -> Log.w(tag, unityLogEntry.message, logData)
            "LOG_DEBUG" -> Log.d(tag, unityLogEntry.message, logData)
            "LOG_ERROR" -> Log.e(tag, unityLogEntry.message, logData)
            "LOG_VERBOSE", "LOG_SILLY" -> Log.v(tag, unityLogEntry.message, logData)
        }
    } catch (e: JsonSyntaxException) {
        Log.e(tag, "Could not parse unity log", LogData().add("message", message))
    }
}
