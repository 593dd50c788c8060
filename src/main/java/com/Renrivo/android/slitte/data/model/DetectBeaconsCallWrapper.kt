package com.Renrivo.android.slitte.data.model

/** A page's background beacon search as saved when it started. */
class DetectBeaconsCallWrapper(val detectBeaconCall: DetectBeaconCall?, val startedAt: Long) {

    /** The beacons to look for, for how long, and the notification shown meanwhile. */
    class DetectBeaconCall(
        val beaconIds: List<String?>?,
        val searchDurationMs: Long,
        val notificationTitle: String?,
        val notificationText: String?
    )

    /** Milliseconds left of the search; 0 when it is over. */
    val remainingSearchTime: Int
        get() = (startedAt + (detectBeaconCall?.searchDurationMs ?: 0) - System.currentTimeMillis()).coerceAtLeast(0).toInt()
}
