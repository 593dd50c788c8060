package com.Renrivo.android.slitte.manager.Beacon

/** The beacons found lately (beacon id → when), kept for an hour. */
class LocalPushManager private constructor() {
    private val found = HashMap<String, Long>()

    @Synchronized
    fun removeOldEntries() {
        val oldest = System.currentTimeMillis() - KEEP_MS
        found.values.removeAll { it < oldest }
    }

    @Synchronized
    fun updateBeaconFound(beaconId: String, isFound: Boolean) {
        if (isFound) found[beaconId] = System.currentTimeMillis() else found.remove(beaconId)
    }

    companion object {
        private const val KEEP_MS = 60 * 60 * 1000L
        private val instance = LocalPushManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
