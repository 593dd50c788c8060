/*
 * Holds one Unity log entry as parsed from JSON by unityLog.
 */
package com.Renrivo.android.slitte.unity

internal data class UnityLog(val logLevel: String, val message: String, val logData: String)
