package com.Renrivo.android.slitte.manager

import android.text.TextUtils
import com.Renrivo.android.sdk.login.utils.Parser
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Handles the token validation response. It applies the server date, marks the token as checked,
 * and then renews the web token or starts the renew loop or the server time loop. checkAgain is
 * only logged.
 */
internal class CheckTokenRenewCallback(
    private val checkAgain: Boolean,
    private val loginManager: LoginManager
) : Callback {
    override fun onFailure(call: Call, ex: IOException) {
        // System time counts as correct only when the validated preference exists and is true; a
        // missing preference reads as false.
        val isSystemTimeCorrect =
            (Preferences.exists(
                LoginManager.context,
                LoginManager.Companion.isSystemTimeValidatedPreference()
            )
                    && Preferences.getPreference(
                LoginManager.context,
                LoginManager.Companion.isSystemTimeValidatedPreference(),
                false
            ))
        Log.w(
            LoginManager.TAG,
            ex,
            "ValidateToken. onFailure",
            LogData()
                .add("isSystemTimeCorrect", isSystemTimeCorrect)
                .add("checkAgain", checkAgain)
        )

        // Renewal loop finished check
        loginManager.setCheckedToken(true)

        // After a network failure, validated system time only restarts the renew loop; without it
        // the web token is renewed.
        if (isSystemTimeCorrect) {
            loginManager.startRenewLoop()
        } else {
            loginManager.renewWebToken(true)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val logData = LogData()
            .add("code", response.code)
            .add("checkAgain", checkAgain)
        response.close()

        // Try to extract the date information from the response
        var serverDateMilliseconds = -1L
        // The HTTP Date header carries the server clock. The value stays -1 when the header is
        // missing, empty, unparsable or not positive.
        val serverDate = response.header("date")
        logData.add("serverDate", serverDate)
        if (serverDate != null && !TextUtils.isEmpty(serverDate)) {
            try {
                val currentDate = Parser.parseHeaderTime(serverDate)
                if (currentDate > 0) {
                    serverDateMilliseconds = currentDate
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(LoginManager.TAG, e, "Failed to get serverDate milliseconds", logData)
            }
        }

        // Only 401 status code means that we need to refresh the token
        val statusCode = response.code
        // 401 is the only code that forces a renewal. Other error codes are only logged below and
        // then go on to the loop handling.
        if (statusCode == 401) {
            Log.w(LoginManager.TAG, "ValidateToken with 401")

            // Apply the server time
            if (serverDateMilliseconds > 0) {
                // The server time is applied before the token is marked checked and renewed.
                loginManager.onServerDate(serverDateMilliseconds)
            }

            // Renewal loop finished
            loginManager.setCheckedToken(true)

            loginManager.renewWebToken(true)
            return
        }

        // Apply the server time
        if (serverDateMilliseconds > 0) {
            loginManager.onServerDate(serverDateMilliseconds)
        }

        // Renewal loop finished
        loginManager.setCheckedToken(true)

        // Check if the system time validation already was valid
        val isSystemTimeCorrect =
            (Preferences.exists(
                LoginManager.context,
                LoginManager.Companion.isSystemTimeValidatedPreference()
            )
                    && Preferences.getPreference(
                LoginManager.context,
                LoginManager.Companion.isSystemTimeValidatedPreference(),
                false
            ))
        logData.add("isSystemTimeCorrect", isSystemTimeCorrect)

        // Codes of 300 and above, other than 401, are logged as warnings but take the same loop
        // handling as a valid token.
        if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
            Log.w(LoginManager.TAG, "ValidateToken. StatusCode seems not ok.", logData)
        } else {
            Log.d(LoginManager.TAG, "ValidateToken. Token is valid.", logData)
        }

        // If the system time is not validated,
        // stop the renew loop and start the server time loop
        if (isSystemTimeCorrect) {
            loginManager.startRenewLoop()
        } else if (serverDateMilliseconds > 0) {
            // Start the server refresh time loop only
            loginManager.stopRenewLoop(true)
            loginManager.startServerTimeLoop(serverDateMilliseconds)
            return
        }

        // By default, we start the renew loop for further update cases
        loginManager.startRenewLoop()
    }
}
