/*
 * Fixed log level strings, from verbose to error, kept as constants visible only within this
 * module.
 */
package com.Renrivo.android.slitte.unity

internal object UnityLogTypes {

    const val VERBOSE: String = "LOG_VERBOSE"
    const val SILLY  : String = "LOG_SILLY"
    const val DEBUG  : String = "LOG_DEBUG"
    const val INFO   : String = "LOG_INFO"
    const val WARNING: String = "LOG_WARNING"
    const val ERROR  : String = "LOG_ERROR"
}
