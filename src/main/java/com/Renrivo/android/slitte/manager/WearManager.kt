package com.Renrivo.android.slitte.manager

import android.content.Context
import com.Renrivo.android.slitte.SlitteApp
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.Wearable
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

/**
 * Sends the current web token to reachable watches that declare the login capability.
 */
object WearManager {
    private val TAG: String = WearManager::class.java.simpleName
    /**
     * The capability name selects the target nodes; the path is the message path used when sending
     * to them.
     */
    private const val loginCapabilityInfoName = "remote_chayns_login_watch"
    private const val loginCapabilityInfoPath = "/remote_chayns_login_watch"

    /**
     * This will update the current login status on a Wear device
     */
    fun updateWearLogin(context: Context) {
        // Do not update if google play services is not available
        if (!SlitteApp.Companion.isGooglePlayServicesAvailable) {
            return
        }

        // Get watch version
        var wearOsVersion: String? = "-1"
        var watchManagerVersion: String? = "-1"
        var hasWearOs: Boolean
        // getPackageInfo throws when the package is not installed, and that counts as no Wear OS.
        try {
            // Try to get info for wear os
            val versionName: String = SlitteApp.appContext!!.packageManager
                .getPackageInfo("com.google.android.wearable.app", 0).versionName
            wearOsVersion = versionName
            hasWearOs = true
        } catch (e: Exception) {
            e.printStackTrace()

            // Not found for wear os
            Log.d(TAG, e, "No WearOS by Google found")
            hasWearOs = false
        }

        var hasWatchManager: Boolean
        try {
            // Try to get info for watch manager
            val versionName: String =
                SlitteApp.appContext!!.packageManager.getPackageInfo(
                    "com.samsung.android.waterplugin",
                    0
                ).versionName
            watchManagerVersion = versionName
            hasWatchManager = true
        } catch (e: Exception) {
            e.printStackTrace()

            // Not found for watch manager
            Log.d(TAG, e, "No WatchManager by Samsung found")
            hasWatchManager = false
        }

        // Do not continue without any wearable
        if (!hasWatchManager && !hasWearOs) {
            return
        }

        // Get google play services version
        var googlePlayServiceVersion: Int = -1
        // A failed lookup only leaves -1 in the log data; sending still goes ahead.
        try {
            googlePlayServiceVersion = SlitteApp.Companion.googlePlayServiceVersion
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "Failed to get googlePlayServiceVersion for update")
        }

        // The web token to send, null if it is expired
        val webTokenRaw: String?
        if (!LoginManager.Companion.instance.isWebTokenExpired()) {
            webTokenRaw = LoginManager.Companion.instance.currentToken
        } else {
            webTokenRaw = null
        }

        // Send the login on a background thread
        Thread {
            try {
                // Find out if any node with the required capability exists
                // Get the capability synchronously as we run this code in a thread
                val capabilityInfo: CapabilityInfo = Tasks.await(
                    Wearable.getCapabilityClient(context)
                        .getCapability(
                            loginCapabilityInfoName,
                            CapabilityClient.FILTER_REACHABLE
                        )
                )

                // No node with the capability found
                if (capabilityInfo.nodes == null || capabilityInfo.nodes.isEmpty()) {
                    return@Thread
                }

                // Send to all available nodes
                for (node in capabilityInfo.nodes) {
                    // Send the token to the node
                    val request =
                        Wearable.getMessageClient(context)
                            .sendMessage(
                                node.id,
                                loginCapabilityInfoPath,
                                webTokenRaw?.encodeToByteArray()
                            )

                    // Asynchronously handle the success of the message going through.
                    request.addOnSuccessListener { sendMessageResult: Int? -> }

                    // Asynchronously handle a failure of the message going through.
                    request.addOnFailureListener { e ->
                        // Handle a failure in sending the message.
                    }
                }
            } catch (e: Exception) {
                // A failed capability lookup or send is only logged here, together with the
                // collected versions; the caller gets no result.
                e.printStackTrace()
                Log.e(
                    TAG, e, "Update WearLogin failed",
                    LogData().add("gps", googlePlayServiceVersion)
                        .add("wearOS", wearOsVersion)
                        .add("watchManager", watchManagerVersion)
                )
            }
        }.start()
    }
}
