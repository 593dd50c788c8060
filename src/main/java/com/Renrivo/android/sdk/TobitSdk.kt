package com.Renrivo.android.sdk

import com.renrivo.loggerInterface.LogInstance

/** The login SDK's shared state: the logger its classes write to (handed in by LoggingManager). */
class TobitSdk {
    companion object {
        var logger: LogInstance? = null
            private set

        fun setLogger(logInstance: LogInstance) {
            logger = logInstance
        }
    }
}
