package com.Renrivo.android.slitte.service

/** Which of the app's long-running services are up. */
object SingletonServiceManager {
    /** Set while AutostartBleServerService runs the GATT server and its advertising. */
    @Volatile
    var autostartBleServerService: Boolean = false

    /** Set while AudioStreamService answers the pages' radio requests. */
    @Volatile
    var audioStreamServiceStarted: Boolean = false
        private set

    fun setAudioStreamService(started: Boolean) {
        audioStreamServiceStarted = started
    }
}
