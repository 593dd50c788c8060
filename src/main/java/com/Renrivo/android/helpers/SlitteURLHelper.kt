/*
 * Fills ##name## placeholder tokens in a URL string with device, app, login, settings and location
 * values, and checks through a domain-info request whether a URL maps to a site ID so it can be
 * rewritten into an app-scheme deep link. replaceURLParams runs a fixed sequence of
 * case-insensitive regex replacements. It reads SlitteApp.appContext, LoginManager.instance,
 * SettingsManager and Preferences, then strips whatever tokens remain. isChaynsSite either answers
 * at once or sends an asynchronous GET with short timeouts. On the network path it answers from
 * OkHttp's callback thread, handing the callback either the rewritten link or the unchanged URL.
 */
package com.Renrivo.android.helpers

import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Contains methods that replace and handle URL values
 */
class SlitteURLHelper {

    /**
     * Both methods and all constants live here with no instance state, so callers use them without
     * creating a SlitteURLHelper.
     */
    companion object {
        val TAG = SlitteURLHelper::class.java.name

        /**
         * URL scheme of the chayns app
         */
        const val chaynsAppProtocolScheme = "chayns-6002108989://"
        /**
         * Appended directly after chaynsAppProtocolScheme in isChaynsSite, and the query string is
         * added to that result.
         */
        private const val chaynsAppProtocolSelectLocation = "selectLocation"
        /**
         * isChaynsSite appends the URI-encoded URL being checked after "domain=".
         */
        private const val chaynsCheckDomainUrl =
            "https://domaininfo.example/v0.5/domaininfo?select=siteid&domain="

        /**
         * Replaces all URL options ##option## with their corresponding values
         */
        fun replaceURLParams(_strUrl: String?): String? {
            // A null input returns null right away; otherwise the string passes through every
            // replacement below in order.
            var strUrl = _strUrl ?: return null

            Log.v(this.TAG, "replaceURLParams", LogData().add("old urls", strUrl))
            // reset
            strUrl = strUrl.replace(Regex("(?i)##proflag##"), "0")

            // One identifier feeds both ##udid## and ##tid##. A missing context or a null
            // identifier becomes "", so those tokens disappear rather than becoming "null".
            var tidValue: String? = null
            if (SlitteApp.appContext != null) {
                tidValue = DeviceIdentifier.getDeviceIdentifier(SlitteApp.appContext)
            }

            if (tidValue == null) {
                tidValue = ""
            }

            // Every pattern starts with (?i), so ##UDID## and ##udid## are both replaced.
            strUrl = strUrl.replace(Regex("(?i)##udid##"), tidValue)
            strUrl = strUrl.replace(Regex("(?i)##tid##"), tidValue)

            // app version
            strUrl = strUrl.replace(
                Regex("(?i)##version##"),
                StaticMethods.getVersionCode(SlitteApp.appContext).toString()
            )

            // If encoding throws, ##appname## is left in place and is later removed by the
            // catch-all at the end.
            try {
                strUrl = strUrl.replace(
                    Regex("(?i)##appname##"),
                    URLEncoder.encode(
                        SlitteApp.appContext!!.getString(R.string.location_name),
                        "UTF-8"
                    )
                )
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // This token receives the Android SDK level, for example "33".
            strUrl = strUrl.replace(Regex("(?i)##iosversion##"), Build.VERSION.SDK_INT.toString())

            // siteId
            val siteid =
                SlitteApp.appContext!!.getString(R.string.site_id1) + "-" + SlitteApp.appContext!!.getString(R.string.site_id2)
            // The value joins two string resources with a hyphen, for example "S1" and "S2" give
            // "S1-S2".
            strUrl = strUrl.replace(Regex("(?i)##siteid##"), siteid)

            // locationId
            strUrl = strUrl.replace(
                Regex("(?i)##locationId##"),
                SlitteApp.appContext!!.resources.getInteger(R.integer.locationid).toString()
            )


            // Null names become "" so the replacements below never insert "null".
            var firstName = LoginManager.instance.currentFirstName
            if (firstName == null) {
                firstName = ""
            }

            var lastName = LoginManager.instance.currentLastName
            if (lastName == null) {
                lastName = ""
            }

            strUrl = strUrl.replace(Regex("(?i)##facebookname##"), firstName)
            // The combined value is "first last". When both parts are empty the token becomes ""
            // instead of a lone space. With only one part present, a trailing or leading space
            // remains, for example "Anna ".
            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                strUrl = strUrl.replace(Regex("(?i)##FacebookUsername##"), "")
            } else {
                strUrl = strUrl.replace(Regex("(?i)##FacebookUsername##"), "$firstName $lastName")
            }

            var FbID = LoginManager.instance.fbid
            if (FbID == null) {
                FbID = ""
            }

            // The token is kept in a variable so the final log line can mask it with "***".
            val fbToken = LoginManager.instance.fbAccessToken ?: ""
            strUrl = strUrl.replace(Regex("(?i)##fbtoken##"), fbToken)

            // A null page ID clears the token instead of passing null to replace.
            if (SettingsManager.getINSTANCE(SlitteApp.appContext).facebookID != null) {
                strUrl = strUrl.replace(
                    Regex("(?i)##fbPageId##"),
                    SettingsManager.getINSTANCE(SlitteApp.appContext).facebookID
                )
            } else {
                strUrl = strUrl.replace(Regex("(?i)##fbPageId##"), "")
            }

            // os
            strUrl = strUrl.replace(Regex("(?i)##os##"), "Android")

            // colorscheme
            strUrl =
                strUrl.replace(
                    Regex("(?i)##colorscheme##"),
                    "" + SlitteApp.getColorSchemeID(SlitteApp.getDefaultColorSchemeColor())
                )

            // personId
            strUrl =
                strUrl.replace(
                    Regex("(?i)##personid##"),
                    Preferences.getPreference(SlitteApp.appContext, "PREF_ACCOUNT_PRIVATE_PERSONID", "")
                )

            // facebookid
            strUrl = strUrl.replace(Regex("(?i)##facebookid##"), FbID)

            // facebookconnect
            strUrl = strUrl.replace(Regex("(?i)##facebookconnect##"), "")

            // norefresh
            strUrl = strUrl.replace(Regex("(?i)##norefresh##"), "")

            // display size
            strUrl =
                strUrl.replace(Regex("(?i)##displaysize##"), StaticMethods.getDisplaySize(SlitteApp.appContext).toString())

            // wait cursor
            strUrl = strUrl.replace(Regex("(?i)##waitcursor=\\d*##"), "")

            // caption button
            strUrl = strUrl.replace(Regex("(?i)##captionbutton=.*?##"), "")

            // use nfc
            strUrl = strUrl.replace(Regex("(?i)##usenfc##"), "");

            // facebook tobit card link
            strUrl = strUrl.replace(Regex("(?i)##facebook-tobitcardlink##"), "")

            // pro
            strUrl = strUrl.replace(Regex("(?i)##pro##"), "0")

            // Coordinates are stored and inserted as strings. When nothing was saved, both tokens
            // get "-1.0".
            val longValue =
                Preferences.getPreference(SlitteApp.appContext, "PREF_LOCATION_LONG", "-1.0")

            strUrl = strUrl.replace(Regex("(?i)##longitude##"), longValue)

            val latValue =
                Preferences.getPreference(SlitteApp.appContext, "PREF_LOCATION_LAT", "-1.0")
            strUrl = strUrl.replace(Regex("(?i)##latitude##"), latValue)

            strUrl =
                strUrl.replace(Regex("(?i)##tobituserid##"), "" + LoginManager.instance.currentTobitUserId)

            // The result of isInUACGroup(1, true) is mapped to "1" or "0".
            strUrl =
                strUrl.replace(Regex("(?i)##adminmode##"), if (SlitteApp.isInUACGroup(1, true)) "1" else "0")

            // The alpha byte is masked off and six uppercase hex digits are printed, for example
            // 0xFF3366CC gives "3366CC".
            strUrl =
                strUrl.replace(Regex("(?i)##color##"), String.format("%06X", 0xFFFFFF and SlitteApp.getDefaultColorSchemeColor()))

            // ##colorMode## is only filled when SlitteApp.isChaynsApp is set; otherwise the
            // catch-all below removes it. Dark is chosen when the activity's locationColorMode is
            // DARK or SlitteApp.isDarkModeOn reports true.
            if (SlitteApp.isChaynsApp) {
                val isDarkModeManually: Boolean =
                    SlitteActivity.instance != null && SlitteActivity.instance!!.locationColorMode === ColorManager.MODE.DARK

                strUrl = if (isDarkModeManually || SlitteApp.isDarkModeOn(SlitteActivity.instance)) {
                    strUrl.replace(Regex("(?i)##colorMode##"), "1")
                } else {
                    strUrl.replace(Regex("(?i)##colorMode##"), "0")
                }
            }

            // Inserts the default locale's language code, for example "de".
            strUrl =
                strUrl.replace(Regex("(?i)##lang##"), Locale.getDefault().language ?: "")

            strUrl = strUrl.replace(Regex("(?i)##fontid##"), "" + SettingsManager.getINSTANCE(SlitteApp.appContext).font)

            strUrl =
                strUrl.replace(Regex("(?i)##davidSiteId##"), SlitteApp.defaultServer ?: "")

            // replace all unfound url options with ""
            strUrl = strUrl.replace("##(.*?)##".toRegex(), "")
            // the access token is masked in the log
            Log.v(
                this.TAG,
                "replaceURLParams",
                LogData().add("new url", if (fbToken.isEmpty()) strUrl else strUrl.replace(fbToken, "***"))
            )
            // The lazy ##(.*?)## catch-all must stay after every specific replacement, or it would
            // erase tokens before they get their values. The logged copy masks the token, but the
            // returned string still contains it.
            return strUrl
        }

        /**
         * The callback receives either a deep link of the form scheme + selectLocation?siteId=...
         * or the unchanged urlToCheck.
         */
        fun isChaynsSite(urlToCheck: String, callback: IValueCallback<String>) {
            // When SlitteApp.isChaynsApp is false, no request is made and the callback runs
            // synchronously on the caller's thread with the original URL.
            if (!SlitteApp.isChaynsApp) {
                callback.callback(urlToCheck)
                return
            }

            // the check to know call the right url
            val checkUrl = chaynsCheckDomainUrl + Uri.encode(urlToCheck)

            // A new client is built on every call. A connect longer than 1 second or a read longer
            // than 2 seconds ends in onFailure, which returns the original URL.
            val client = OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.SECONDS)
                    .readTimeout(2, TimeUnit.SECONDS)
                    .build()

            val request = Request.Builder()
                    .url(ServerSetting.url(checkUrl))
                    .header("Accept", "application/json")
                    .get()
                    .build()

            client.newCall(request)
                    .enqueue(object : Callback {
                        // The callback gets the original URL before the warning is logged.
                        override fun onFailure(call: Call, ex: IOException) {
                            callback.callback(urlToCheck)
                            Log.w(TAG, ex, "getChaynsUrl - onFailure")
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // If reading the body throws, the original URL is returned and the
                            // method stops there.
                            val body = try {
                                response.body?.string()
                            } catch (ex: IOException) {
                                Log.w(TAG, ex, "getChaynsUrl - onResponse")
                                callback.callback(urlToCheck)
                                return
                            }
                            // The response is handled in three ways: a 204 returns the original
                            // URL, a code below 300 with a body is parsed, and anything else
                            // returns the original URL.
                            val logData: LogData = LogData()
                                    .add("responseCode", response.code)
                                    .add("body", body)
                            // if no content: means not a chayns url
                            if (response.code == 204) {
                                callback.callback(urlToCheck)
                            } else if (response.code < 300 && body != null) {
                                var siteId = ""
                                var tappId: Int? = null
                                // Parse errors are swallowed. siteId is read before tappId, so a
                                // body with siteId but no tappId keeps the site ID while tappId
                                // stays null. A body without siteId leaves it "".
                                try {
                                    val root = JSONObject(body)
                                    siteId = root.getString("siteId")
                                    tappId = root.getInt("tappId")
                                } catch (ignored: Exception) {
                                }
                                // An empty site ID is logged with the response code and body, and
                                // the original URL is returned.
                                if (TextUtils.isEmpty(siteId)) {
                                    Log.e(TAG, "getChaynsUrl - wrong siteID", logData)
                                    callback.callback(urlToCheck)
                                } else {
                                    try {
                                        // create the siteID query param
                                        var siteIdParameter: String = String.format("?siteId=%s", siteId)
                                        if (tappId != null) {
                                            siteIdParameter += String.format("&tappId=%d", tappId)
                                        }
                                        // then cut all query params of the urlToCheck
                                        val urlToCheckParameter: String = urlToCheck.substringAfterLast("?", "")

                                        // and create the final url schema
                                        var completeUrl = chaynsAppProtocolScheme + chaynsAppProtocolSelectLocation
                                        // Without a "?" in urlToCheck, substringAfterLast returns
                                        // "", so only the siteId part is appended.
                                        completeUrl += if (!TextUtils.isEmpty(urlToCheckParameter)) {
                                            "$siteIdParameter&$urlToCheckParameter"
                                        } else {
                                            siteIdParameter
                                        }
                                        callback.callback(completeUrl)
                                    } catch (e: Exception) {
                                        // Any exception while building the link falls back to the
                                        // original URL.
                                        e.printStackTrace()
                                        Log.e(TAG, "Failed to create url", logData)
                                        callback.callback(urlToCheck)
                                    }
                                }
                            } else {
                                // any other code means the check was not successful
                                callback.callback(urlToCheck)
                            }
                        }
                    })
        }
    }
}
