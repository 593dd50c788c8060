package com.renrivo.labs.ride

import com.renrivo.loggerInterface.LogInstance

/** Helpers of the Melex cart's BLE profile (see UUIDs); the app hands in its logger (setLogger). */
class MelexUtilities {
    companion object {
        var logger: LogInstance? = null
    }
}
