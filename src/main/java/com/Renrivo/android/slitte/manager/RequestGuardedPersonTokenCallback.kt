package com.Renrivo.android.slitte.manager

import android.webkit.ValueCallback
import com.Renrivo.android.sdk.login.tobit.models.GuardedAccountData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Callback for request of a guarded person token
 */
internal class RequestGuardedPersonTokenCallback(
    private val callback: ValueCallback<Boolean>?,
    private val loginManager: LoginManager,
    private val personId: String?
) : Callback {
    /**
     * Network errors report false; the callback may be null, in which case nothing is reported.
     */
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        Log.w(LoginManager.TAG, e, "RequestGuardedPersonToken, exception")
        callback?.onReceiveValue(false)
    }

    override fun onResponse(call: Call, response: Response) {
        // Define the meta data for the log in case of errors
        val logData = LogData()
            .add("code", response.code)

        // Validate the response code
        if (response.code >= HttpURLConnection.HTTP_MULT_CHOICE) {
            // Any code of 300 or above fails before the body is read.
            Log.e(
                LoginManager.TAG,
                "RequestGuardedPersonToken. OnResponse code failed",
                logData
            )
            response.close()
            callback?.onReceiveValue(false)
            return
        }

        // Validate the response body
        val body = response.body
        // An OkHttp body can be read only once, so the string is kept for parsing and logging. A
        // missing body reports false.
        val bodyStringRaw = body?.string()
        if (bodyStringRaw == null) {
            Log.e(
                LoginManager.TAG,
                "RequestGuardedPersonToken. OnResponse empty body",
                logData
            )
            callback?.onReceiveValue(false)
            return
        }

        // Parse the final response
        try {
            // Parse response type
            val responseType: Type = object : TypeToken<GuardedAccountData>() {}.type
            // Gson throws on malformed JSON. An empty body makes Gson return null, and the
            // non-null declaration then throws. Both cases end in the catch below.
            val newObject: GuardedAccountData = Gson().fromJson(bodyStringRaw, responseType)

            // Update the person reference
            val tobitSession = loginManager.tobitSession
            if (tobitSession != null) {
                val guardedAccounts = tobitSession.guardedAccounts
                if (guardedAccounts != null) {
                    // Only the first account whose personId equals the requested one is updated. A
                    // null personId matches an account with a null id.
                    for (account in guardedAccounts) {
                        // Update the first guarded account with a matching person ID
                        if (account.personId == personId) {
                            // The new token
                            val tokenDate = loginManager.deserializeToken(newObject.token)
                            // The token is deserialized before either field is set, so if
                            // deserializing throws, the account keeps its old data.
                            account.guardedAccountData = newObject
                            account.webTokenData = tokenDate

                            // Great that is it
                            Log.d(LoginManager.TAG, "RequestGuardedPersonToken. Success")
                            callback?.onReceiveValue(true)
                            return
                        }
                    }
                }
            }

            // No valid success
            Log.e(
                LoginManager.TAG,
                "RequestGuardedPersonToken. Could not add information"
            )
            // A missing session, missing guarded accounts or no matching person all report false.
            callback?.onReceiveValue(false)
        } catch (e: Exception) {
            // The body may contain a token, so only its length is logged
            logData.add(
                "bodyLength",
                bodyStringRaw.length
            )
            e.printStackTrace()
            Log.e(
                LoginManager.TAG,
                "RequestGuardedPersonToken. OnResponse failed to parse",
                logData
            )
            callback?.onReceiveValue(false)
        }
    }
}
