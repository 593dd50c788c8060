package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler

/** A page's background beacon search as saved when it started. */
class DetectBeaconsCallWrapper(val detectBeaconCall: DetectBeaconCall?, val startedAt: Long) {

    /** The beacons to look for, for how long, and the notification shown meanwhile; the page's call "detectBeacons" starts it. */
    class DetectBeaconCall(
        val beaconIds: List<String?>?,
        val searchDurationMs: Long,
        val notificationTitle: String?,
        val notificationText: String?
    ) : BaseChaynsCall() {
        override fun call(requestHandler: BaseCallsInterface?) {
            DetectBeaconServiceHandler.instance?.startBeaconSearch(this)
        }
    }

    /** Milliseconds left of the search; 0 when it is over. */
    val remainingSearchTime: Int
        get() = (startedAt + (detectBeaconCall?.searchDurationMs ?: 0) - System.currentTimeMillis()).coerceAtLeast(0).toInt()
}
