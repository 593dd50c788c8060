package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.Renrivo.android.slitte.data.model.BeaconResponseCache
import com.Renrivo.android.slitte.util.ServerSetting
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Client of the beacon backend: sends detected beacons and hands on the actions it answers with. */
class BeaconLocationRequestHandler {

    /** Hears the answer: the actions, then success; or failure. */
    interface Callback {
        fun onResult(responses: Array<BeaconLocationResponse>) {}
        fun onSuccess() {}
        fun onFailure() {}
    }

    /** Posts the request off the calling thread; with cacheResponses the answers are kept in BeaconResponseCache. */
    fun sendDetectedBeacons(request: BeaconLocationRequest, cacheResponses: Boolean, callback: Callback) {
        thread(name = "BeaconLocationRequest") {
            var connection: HttpURLConnection? = null
            val responses = try {
                connection = URL(ServerSetting.url(URL)).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(gson.toJson(request).toByteArray()) }
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("beacon backend answered ${connection.responseCode}")
                }
                connection.inputStream.reader().use { gson.fromJson(it, Array<BeaconLocationResponse>::class.java) }
            } catch (e: Exception) {
                Log.w(TAG, e, "sendDetectedBeacons failed")
                callback.onFailure()
                return@thread
            } finally {
                connection?.disconnect()
            }
            if (cacheResponses) BeaconResponseCache.put(responses)
            callback.onResult(responses)
            callback.onSuccess()
        }
    }

    companion object {
        private const val TAG = "BeaconLocationRequestHandler"
        private const val URL = "https://beacon.backend.example/v1/beacons/detected"
        private val gson = Gson()
    }
}
