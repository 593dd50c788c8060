package com.renrivo.labs.deviceControlLibrary.Util

import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

/** The device library's logging, through the app's log facade. */
class LogUtil {
    companion object {
        @JvmOverloads fun v(tag: String, msg: String, data: LogData? = null) = Log.v(tag, msg, data)
        @JvmOverloads fun d(tag: String, msg: String, data: LogData? = null) = Log.d(tag, msg, data)
        @JvmOverloads fun w(tag: String, msg: String, data: LogData? = null) = Log.w(tag, msg, data)
        fun w(tag: String, throwable: Throwable?, msg: String, data: LogData?) = Log.w(tag, throwable, msg, data)

        fun createLogData(info: String): LogData = LogData().add("info", info)
    }
}
