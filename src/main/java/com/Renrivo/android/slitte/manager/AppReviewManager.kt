/*
 * Decides when to show the Google Play in-app review dialog, keeping its counters in private
 * shared preferences. incrementAppStart counts launches and stores the first launch day.
 * requestReviewDialog reads those values and runs Play's request and launch flow when there have
 * been at least 10 launches, 5 days have passed, and the flow has not been shown before. Results
 * reach the caller through the callback, and one instance is created lazily under a lock.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Context
import androidx.core.content.edit
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.ReviewException
import com.renrivo.javaLogger.Log
import org.joda.time.DateTime
import org.joda.time.Days

class AppReviewManager private constructor(private val reviewManager: ReviewManager) {
    companion object {
        private val TAG = AppReviewManager::class.java.simpleName
        private const val PREF_IDENTIFIER = "app_review"
        private const val PREF_APP_STARTS = "app_starts"
        private const val PREF_APP_FIRST_STARTED = "app_first_started"
        private const val PREF_LAST_REVIEWED_VERSION = "last_reviewed_version"

        /**
         * Volatile, so a thread that reads a non-null INSTANCE outside the lock sees a fully built
         * object.
         */
        @Volatile
        private var INSTANCE: AppReviewManager? = null

        private const val MIN_LAUNCHES = 10
        private const val MIN_DAYS_SINCE_FIRST_LAUNCH = 5

        @JvmStatic
        fun getInstance(context: Context) = INSTANCE ?: synchronized(this) {
            // This second null check inside the lock stops two threads that both saw null from
            // each creating an instance.
            INSTANCE ?: ReviewManagerFactory.create(context).let { AppReviewManager(it).also { INSTANCE = it } }
        }
    }

    fun incrementAppStart(context: Context) {
        val preferences = context.getSharedPreferences(PREF_IDENTIFIER, Context.MODE_PRIVATE)
        preferences.edit {
            // This reads the saved preferences rather than this editor's pending changes, so the
            // result is the stored count plus one; for example, 9 stored becomes 10.
            val numOfAppStarts = preferences.getInt(PREF_APP_STARTS, 0) + 1
            putInt(PREF_APP_STARTS, numOfAppStarts)

            val firstStarted = preferences.getLong(PREF_APP_FIRST_STARTED, 0)
            // 0 is the unset default, so the first-launch day is written only once and later calls
            // leave it unchanged.
            if (firstStarted == 0L) {
                putLong(PREF_APP_FIRST_STARTED, DateTime.now().withTimeAtStartOfDay().millis)
            }
        }
        // edit uses apply, which updates the in-memory preferences immediately, so this log shows
        // the new count.
        Log.v(
            TAG,
            "increment App start. ${preferences.getInt(PREF_APP_STARTS, 0)} app starts."
        )
    }

    fun requestReviewDialog(activity: Activity, ignoreRestrictions: Boolean, callback: IValueCallback<Boolean?>) {
        if (!SlitteApp.isGooglePlayServicesAvailable) {
            callback.callback(false)
            return
        }

        val preferences = activity.getSharedPreferences(PREF_IDENTIFIER, Context.MODE_PRIVATE)
        // ignoreRestrictions skips all three checks. If no first-launch time is stored, the
        // default is now, which counts as 0 days, so the dialog waits. A first launch stored as
        // midnight six days ago counts as 6 days and meets the 5-day minimum.
        if (ignoreRestrictions || (preferences.getInt(PREF_APP_STARTS, 0) >= MIN_LAUNCHES &&
                    Days.daysBetween(
                        DateTime(
                            preferences.getLong(
                                PREF_APP_FIRST_STARTED,
                                DateTime.now().millis
                            )
                        ),
                        DateTime.now().withTimeAtStartOfDay()
                    ).days >= MIN_DAYS_SINCE_FIRST_LAUNCH &&
                    preferences.getInt(
                        PREF_LAST_REVIEWED_VERSION,
                        0
                    ) != -1)
        ) {
            if (SlitteApp.isGooglePlayServicesAvailable) {
                val request = reviewManager.requestReviewFlow()
                request.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val reviewInfo: ReviewInfo = task.result as ReviewInfo
                        reviewManager
                            .launchReviewFlow(activity, reviewInfo)
                            .addOnCompleteListener {
                                // This is written when the launch flow completes, whether or not
                                // the user left a review, so later calls without
                                // ignoreRestrictions return false.
                                preferences.edit {
                                    // marks the review flow as shown
                                    putInt(
                                        PREF_LAST_REVIEWED_VERSION,
                                        -1
                                    )
                                }
                                callback.callback(true)
                            }
                    } else {
                        // The Play error code is only logged, and the caller gets false.
                        val reviewErrorCode =
                            (task.exception as ReviewException).errorCode
                        Log.w(
                            TAG,
                            "Failed to request review flow with code: $reviewErrorCode"
                        )
                        callback.callback(false)
                    }
                }
            } else {
                callback.callback(false)
            }
        } else {
            callback.callback(false)
        }
    }
}
