/*
 * Registers a lock with a remote backend, then sets it up over Bluetooth through the device
 * control SDK. assembleLock checks its input. It then calls createOrGetLock, which starts a
 * background thread that looks the lock up by id and posts a create request if that lookup reports
 * an error. Both requests go through doRemoteLockBackendRequest, which blocks on a Volley future
 * and answers through a CreateLockCallback. On a valid response, the keys go to the caller as
 * LOCK_CREATED and a DeviceCommand carrying them is run, with each SDK progress mapped to an
 * AssembleViansLockResult on the same callback. The failures the code catches end in
 * returnErrorCallback, which sends an ERROR result.
 */
package com.Renrivo.android.slitte.web.call

import android.os.Looper

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse.CreateLockCallback
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockFactoryV2
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.facebook.internal.Utility
import com.google.gson.JsonElement
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.vianslock.ViansLockState.ViansLockData
import com.renrivo.loggerInterface.LogData

import java.util.HashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no per-call state besides the shared settings below, so one instance can serve repeated
 * assembleLock calls; the device control instance is fetched from chaynsBleDevicesFactory on each
 * call.
 */
class ChaynsViansLockAssembleFactory(private val chaynsBleDevicesFactory: ChaynsBleDevicesFactory) {
    private val TAG = ChaynsViansLockAssembleFactory::class.java.simpleName

    /**
     * Read once when the factory is built, so every backend endpoint below is appended to this
     * same prefix.
     */
    private val authUrl = ChaynsBleLockFactoryV2.getRemoteLockBackendUrlPrefix(false)

    /**
     * Built once and passed to every DeviceCommand this factory creates; the values are positional
     * arguments of DeviceCommandSettings.
     */
    private val moduleCommandSettings = DeviceCommandSettings(
            15000,
            15000,
            15000,
            10000,
            5,
            BleScanMode.LOW_LATENCY,
            BleMatchMode.AGGRESSIVE,
            5,
            false)

    /**
     * Results arrive through callback, possibly many times per call: LOCK_CREATED first, then one
     * result per mapped BLE progress, or a single ERROR result. Only lockId and lockName are
     * checked for null or empty; callingCode is passed on unchecked.
     */
    fun assembleLock(callback: Callback<AssembleViansLockResult>, callingCode: String, lockId: String, lockName: String) {
        try {
            if(Utility.isNullOrEmpty(lockId) || Utility.isNullOrEmpty(lockName)) {
                returnErrorCallback(callback, ProgressErrorType.INVALID_PARAMETER, "lockId or lockName is not set.")
                return
            }

            // The callback runs on the background thread started by createOrGetLock, so everything
            // below, including the SDK command, starts off the calling thread.
            createOrGetLock(callingCode, lockId, lockName, object : RemoteLockCreateResponse.CreateLockCallback {
                override fun onResponseReceived(response: RemoteLockCreateResponse) {
                    try {
                        val unlockKey = response.unlockKey
                        val authKey = response.authKey

                        val type = ModuleType.ViansLock

                        // With no device control instance, an error is reported and this returns.
                        val sdk = chaynsBleDevicesFactory.deviceControlAppInstance ?: run {
                            returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION, "device control instance is not available.")
                            return
                        }
                        // The lock-specific module is fetched from the SDK by ModuleType, and its
                        // settings are adjusted before the command is built.
                        val module = sdk.getModule(type)
                        val moduleSettings = module.settings
                        moduleSettings.validateBookingUrl = ""

                        val booking = getBleLockModuleBooking(lockId, lockName)

                        val actionList = arrayOf(
                                DeviceAction(300, "123456"),
                                DeviceAction(302, unlockKey),
                                DeviceAction(303, authKey),
                                DeviceAction(304, 1)
                        )

                        val command = DeviceCommand(type, booking, moduleCommandSettings, actionList)

                        // LOCK_CREATED is sent before any Bluetooth work starts, so the caller
                        // already holds both keys even if the later BLE steps end in ERROR.
                        val result = AssembleViansLockResult()
                        result.unlockKey = unlockKey
                        result.authKey = authKey
                        result.progressType = AssembleViansLockResult.ProgressType.LOCK_CREATED.value
                        callback.callback(result)

                        // The SDK calls this lambda once per progress event; a null progress is
                        // ignored.
                        sdk.executeCommand(command) { progress ->
                            if(progress == null) return@executeCommand

                            Log.v(TAG, "executeCommand, progressType: " + progress.progressType)

                            // Only six progress types are forwarded; any other type returns before
                            // a result is built. ON_CONNECTED and ON_CONNECTION_READY both map to
                            // CONNECTED, so the caller may see CONNECTED twice.
                            var progressType = when(progress.progressType) {
                                ProgressType.ON_SCAN_STARTED -> AssembleViansLockResult.ProgressType.SEARCHING
                                ProgressType.ON_DEVICE_FOUND -> AssembleViansLockResult.ProgressType.FOUND
                                ProgressType.ON_CONNECTING -> AssembleViansLockResult.ProgressType.CONNECTING
                                ProgressType.ON_CONNECTED,
                                ProgressType.ON_CONNECTION_READY -> AssembleViansLockResult.ProgressType.CONNECTED
                                ProgressType.ON_COMMAND_FINISHED -> AssembleViansLockResult.ProgressType.COMMAND_EXECUTED
                                ProgressType.ON_COMMAND_ERROR -> AssembleViansLockResult.ProgressType.ERROR
                                else -> return@executeCommand
                            }

                            // a found lock must be in pairing mode to be assembled
                            if (progressType == AssembleViansLockResult.ProgressType.FOUND) {
                                // Stays false when the device carries no data, so a found device
                                // without data counts as not in pairing mode.
                                var pairingMode = false

                                if (progress.device?.data != null)
                                    // The comparison with true turns a null pairingMode into
                                    // false.
                                    pairingMode = (progress.device.data as ViansLockData).pairingMode == true

                                if (!pairingMode) {
                                    // The exception leaves the progress lambda, so no FOUND result
                                    // is sent for this device.
                                    throw DeviceException(ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED, "the pairing button was not pressed")
                                }
                            }

                            var bleLockException: AssembleViansLockResult.BleLockException? = null

                            if (progressType == AssembleViansLockResult.ProgressType.ERROR) {
                                val devException = progress.deviceException

                                if(devException != null) {
                                    // Uses the exception's message when present and falls back to
                                    // the exception type's name, so the caller always gets some
                                    // text.
                                    bleLockException = AssembleViansLockResult.BleLockException(
                                            devException.exceptionType.numVal,
                                            if(devException.message != null) devException.message else devException.exceptionType.toString())
                                }
                            }


                            // A fresh result is built for each progress, repeating both keys so
                            // every update is complete on its own.
                            val result = AssembleViansLockResult()
                            result.unlockKey = unlockKey
                            result.authKey = authKey
                            result.progressType = progressType.value.toInt()
                            result.lockException = bleLockException

                            callback.callback(result)
                        }
                    } catch (e: Exception) {
                        // Catches failures while setting up the command, for example a missing
                        // module or a bad response, and turns them into an UNHANDLED_EXCEPTION
                        // result.
                        returnErrorCallback(callback,
                                ProgressErrorType.UNHANDLED_EXCEPTION,
                                "exception in chaynsCall: " + e.message)
                    }
                }

                // Reached when both the lookup and the create request failed, or when the thread
                // itself threw.
                override fun onError(lockException: AssembleViansLockResult.BleLockException) {
                    returnErrorCallback(callback, lockException)
                }
            })
        } catch (e: Exception)
        {
            // Guards the synchronous part, before the background thread takes over.
            returnErrorCallback(callback,
                    ProgressErrorType.UNHANDLED_EXCEPTION,
                    "exception in chaynsCall: " + e.message)
        }
    }

    /**
     * Unpacks a backend error into its type and message and forwards it to the overloads below, so
     * every error path reaches the last one.
     */
    private fun returnErrorCallback(callback: Callback<AssembleViansLockResult>, exception: AssembleViansLockResult.BleLockException) {
        returnErrorCallback(callback, exception.exceptionType, exception.message)
    }

    private fun returnErrorCallback(callback: Callback<AssembleViansLockResult>, exType: ProgressErrorType, exMessage: String) {
        returnErrorCallback(callback, exType.numVal, exMessage)
    }

    /**
     * The error result carries no keys; only progressType and lockException are set.
     */
    private fun returnErrorCallback(callback: Callback<AssembleViansLockResult>, exType: Int, exMessage: String) {
        val result = AssembleViansLockResult()
        result.progressType = AssembleViansLockResult.ProgressType.ERROR.value
        result.lockException = AssembleViansLockResult.BleLockException(exType, exMessage)

        val data = LogData()
        data.add("exType", exType)
        data.add("exMessage", exMessage)

        Log.w(TAG, "returnErrorCallback", data)

        callback.callback(result)
    }

    /**
     * The token is read from LoginManager when the booking is built, so a token change between
     * calls takes effect on the next command.
     */
    private fun getBleLockModuleBooking(lockId: String, lockName: String): DeviceBooking {
        val loginManager = LoginManager.instance

        return DeviceBooking(
                "1",
                lockId,
                lockName,
                loginManager.currentToken, 1, 2
                )
    }

    private fun createOrGetLock(callingCode: String, lockId: String, lockName: String, callback: CreateLockCallback) {
        // Runs the blocking HTTP requests on their own thread, because doRemoteLockBackendRequest
        // waits up to 15 seconds per request on a future.
        val th = Thread {
            try {
                // Gives this new thread a Looper; loop() is never called, so no messages are
                // handled on it.
                Looper.prepare()
                doRemoteLockBackendRequest(Request.Method.GET,
                        "/id/$lockId",
                        null,
                        object : CreateLockCallback {
                            override fun onResponseReceived(response: RemoteLockCreateResponse) {
                                callback.onResponseReceived(response)
                            }

                            // the lock is not known yet, so it gets created
                            override fun onError(lockException: AssembleViansLockResult.BleLockException) {
                                // Any error from the lookup leads here, and the create request
                                // then runs on this same thread. Its outcome, success or error,
                                // goes straight to the original callback.
                                createLock(callingCode, lockId, lockName, callback)
                            }
                        }
                        )
            }
            catch (e: Exception) {
                // Reached only for exceptions that escape doRemoteLockBackendRequest, since that
                // method catches its own failures.
                callback.onError(AssembleViansLockResult.BleLockException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, e.message))
            }
        }
        th.start()
    }

    /**
     * Blocks the calling thread until the POST completes or times out, because it uses
     * doRemoteLockBackendRequest directly.
     */
    internal fun createLock(callingCode: String, lockId: String, lockName: String, callback: CreateLockCallback) {
        val body = JSONObject()
        body.put("LockId", lockId)
        body.put("LockName", lockName)
        body.put("ShowName", lockName)
        body.put("CallingCode", callingCode)
        body.put("DeviceType", 4)
        body.put("PasswordSet", true)

        doRemoteLockBackendRequest(Request.Method.POST, "/create", body, callback)
    }

    private fun doRemoteLockBackendRequest(method: Int, endpoint: String, jsonBody: JSONObject?, callback: CreateLockCallback) {
        val execStartTime = System.currentTimeMillis()

        val data = LogData()

        try {

            // A new queue is made for each request and stopped in the finally block below, so no
            // queue outlives its request.
            val requestQueue = Volley.newRequestQueue(SlitteApp.appContext)

            val future = RequestFuture.newFuture<JSONObject>()

            val finalUrl = authUrl + endpoint

            // The future acts as both the success and the error listener, so the result or the
            // VolleyError comes back through future.get.
            val jsonObjectRequest = object: JsonObjectRequest(method, finalUrl, jsonBody, future, future) {

                // The whole header map is replaced, and the current token is read each time Volley
                // asks for headers.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    val login = LoginManager.instance
                    headers["Authorization"] = "Bearer " + login.currentToken
                    return headers
                }

            }

            requestQueue.add(jsonObjectRequest)

            // A timeout here throws TimeoutException, which the last catch turns into
            // AUTHENTICATE_ERROR with an empty message.
            val response = try {
                future.get(15000L, TimeUnit.MILLISECONDS)
            } finally {
                requestQueue.stop()
            }
            // The JSON object is serialized and parsed again with Gson, first as a JsonElement and
            // then into RemoteLockCreateResponse.
            val id = response.toString()
            val je = BaseUtil.gson.fromJson(id, JsonElement::class.java)
            val remoteLockResponse = BaseUtil.gson.fromJson(je, RemoteLockCreateResponse::class.java)

            if (remoteLockResponse == null) {
                Log.w(TAG, "no auth response received")
                callback.onError(AssembleViansLockResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, ""))
                return
            }

            data.add("RemoteLockAuthResponse", remoteLockResponse.toString())
            data.add("execTime", System.currentTimeMillis() - execStartTime)
            Log.d(TAG, "create lock OK", data)

            // A response that parsed but fails the key checks is reported as INVALID_PARAMETER
            // with the message given here.
            if(!checkValidLockData(remoteLockResponse))
            {
                callback.onError(AssembleViansLockResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.numVal, "Ungültige Daten beim erstellen des Schlosses erhalten."))
                return
            }

            callback.onResponseReceived(remoteLockResponse)

        }
        catch (e: ExecutionException) {
            // Volley wraps HTTP failures in ExecutionException; the real VolleyError is its cause,
            // and only it carries the status code and body.
            val t = e.cause

            data.add("execTime", System.currentTimeMillis() - execStartTime)
            if (t != null && t is VolleyError && t.networkResponse != null) {
                val errorCode = t.networkResponse.statusCode
                data.add("httpStatus", errorCode)

                var errorMsg: String?
                try {
                    // The error body is decoded with Kotlin's default UTF-8.
                    errorMsg = String(t.networkResponse.data)
                } catch (ex: Exception) {
                    errorMsg = null
                    Log.w(TAG, ex, "failed to parse errorMsg")
                }

                data.add("errorMsg", errorMsg)

                // Statuses are checked in order: 401 or 403 gives UNAUTHORIZED; 409 and other 4xx
                // codes give AUTHENTICATE_ERROR. For example, 404 with an empty body yields
                // "client error (httpStatus:404)". 503 has its own message, and other 5xx codes
                // such as 500 fall through to the generic error below.
                if (errorCode == 401 || errorCode == 403) {
                    Log.w(TAG, "remoteLock, unauthorized", data)
                    callback.onError(AssembleViansLockResult.BleLockException(ProgressErrorType.UNAUTHORIZED.numVal, errorMsg ?: ""))
                    return
                } else if (errorCode == 409) {
                    Log.w(TAG, "remoteLock, conflict (httpStatus: $errorCode)", data)
                    callback.onError(AssembleViansLockResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, errorMsg ?: "conflict (409)"))
                    return
                } else if (errorCode in 400..499) {
                    Log.w(TAG, "remoteLock, client error (httpStatus: $errorCode)", data)
                    callback.onError(AssembleViansLockResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, errorMsg ?: "client error (httpStatus:$errorCode)"))
                    return
                } else if (errorCode == 503) {
                    Log.e(TAG, "remoteLock, server is unavailable (can't exec auth)", data)
                    callback.onError(AssembleViansLockResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, "service unavailable (503)"))
                    return
                }
            }

            // Covers an ExecutionException with no response, a non-Volley cause, or an unmatched
            // status; the message is left empty.
            Log.w(TAG, e, "authenticateUser error , executionException", data)
            callback.onError(AssembleViansLockResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, ""))
        }
        catch (e: JSONException) {
            // Any other exception, timeouts included, ends in the last catch, so the callback
            // always gets exactly one call.
            Log.w(TAG, e, "invalid json body required", data)
            callback.onError(AssembleViansLockResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.numVal, ""))
        }
        catch (e: Exception) {
            Log.w(TAG, e, "authenticateUser error", data)
            callback.onError(AssembleViansLockResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, ""))
        }

    }

    /**
     * Accepts only a non-null response with non-empty authKey, unlockKey and lockId, where
     * unlockKey has 6 characters and authKey has 24. For example, a 6-character unlockKey paired
     * with a 23-character authKey is rejected.
     */
    private fun checkValidLockData(response: RemoteLockCreateResponse?): Boolean {

        if(response != null &&
            !Utility.isNullOrEmpty(response.authKey) &&
            !Utility.isNullOrEmpty(response.unlockKey) &&
            !Utility.isNullOrEmpty(response.lockId) &&
                response.unlockKey.length == 6 &&
                response.authKey.length == 24

           ) return true

        // Logs the rejected response's lengths and id, or the null response itself, so the
        // rejection reason can be traced.
        val data = LogData()

        if(response != null)
        {
            // only the key lengths are logged, the keys themselves are secret
            data.add("authKeyLength", response.authKey?.length)
            data.add("unlockKeyLength", response.unlockKey?.length)
            data.add("lockId", response.lockId)
        }
        else data.add("response", response)

        Log.w(TAG, "invalid create response received from backend", data)
        return false
    }
}
