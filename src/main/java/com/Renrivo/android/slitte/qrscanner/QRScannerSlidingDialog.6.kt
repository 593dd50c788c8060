package com.Renrivo.android.slitte.qrscanner

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.IOException
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class QRScannerSlidingDialog(
    private val mActivity: Activity,
    private val mParentView: SlidingUpPanelLayout
) {

    private var scannerMode: ScannerMode = ScannerMode.NORMAL
    private var isPermanentClicked = false
    private val mChaynsCodeClient: OkHttpClient = OkHttpClient()
    private val mLocationAccessTokenClient: OkHttpClient = OkHttpClient()
    private var qrCodeCallback: Callback<Boolean>? = null

    enum class ScannerMode(val value: Int) {
        NORMAL(0),
        PERMANENT(1),
        FLASH(2),
        ZOOM(3),
        PHOTO(4)
    }

    companion object {
        private val TAG = QRScannerSlidingDialog::class.java.name
        lateinit var SCAN_MODE: String
    }

    private fun handleChaynsCode(chaynsCode: ChaynsCode?, result: Intent) {
        if (TextUtils.isEmpty(chaynsCode!!.requestUrl)) {
            if (SlitteApp.getInstance()!!.currentActivity!!.hasWindowFocus() && !SlitteActivity.isDialogShown) {
                if (chaynsCode.messageBefore != null && !chaynsCode.messageBefore!!.isBlank()) {
                    if (scannerMode == ScannerMode.PERMANENT) {
                        vibrate()
                        qrCodeCallback = Callback { accept ->
                            if (accept) {
                                isPermanentClicked = true
                                Log.i("HandleQR", "Permanent click", LogData().add("code", chaynsCode.code))
                                WebDialogUtil.createConfirmWebDialog(mActivity, "", chaynsCode.messageBefore ?: return@Callback,
                                        mActivity.resources.getString(R.string.yes),
                                        mActivity.resources.getString(R.string.no),
                                        handleChaynsCodeConfirmCallback(result, chaynsCode), chaynsCode.code)
                            }
                        }
                        toGreenResetTimeoutPermanent()
                        Handler(Looper.getMainLooper()).post {
                            animateResizeDragView(true)
                        }
                        return
                    }
                } else if (TextUtils.isEmpty(chaynsCode.description) && scannerMode == ScannerMode.PERMANENT) {
                    vibrate()
                    qrCodeCallback = Callback { accept ->
                        if (accept) {
                            isPermanentClicked = true
                            Log.i("HandleQR", "Permanent click", LogData().add("code", chaynsCode.code))
                            preparePostRequest(result, chaynsCode)
                        }
                    }
                    toGreenResetTimeoutPermanent()
                    Handler(Looper.getMainLooper()).post {
                        animateResizeDragView(true)
                    }
                    return
                }
            } else {
                return
            }
        }
        // No messages, start request with message right away
        preparePostRequest(result, chaynsCode)
        if (scannerMode == ScannerMode.PERMANENT) {
            vibrate()
            toGreenResetTimeoutPermanent()
        }
    }

    // Before sending current token to a chaynsCode with another siteId you must request a location access token with the current access token
    private fun preparePostRequest(result: Intent, chaynsCode: ChaynsCode) {
        val siteId = chaynsCode.siteId
        val currentToken = LoginManager.getInstance().currentToken
        if (siteId != null && siteId.equals(SlitteApp.getSiteID(), ignoreCase = true)) {
            sendPostRequest(result, chaynsCode, currentToken)
        } else {
            getLocationAccessToken(siteId, Callback { locationAccessToken ->
                if (locationAccessToken != null) {
                    sendPostRequest(result, chaynsCode, locationAccessToken)
                }
            })
        }
    }

    private fun getLocationAccessToken(siteId: String?, locationAccessTokenCallback: Callback<String>) {
        mLocationAccessTokenClient.dispatcher.cancelAll()
        // The site id is quoted so that it cannot change the structure of the JSON body
        val bodyString = "{\"siteId\":" + JSONObject.quote(siteId.toString()) + "}"
        val body = bodyString.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url("https://auth.chayns.net/v2/token")
                .header("Authorization", "Bearer " + LoginManager.getInstance().currentToken)
                .header("Content-Type", "application/json")
                .post(body)
                .build()
        mChaynsCodeClient.newCall(request).enqueue(locationAccessTokenCallback(locationAccessTokenCallback))
    }

    private fun sendPostRequest(result: Intent, chaynsCode: ChaynsCode, locationAccessToken: String?) {
        val client = OkHttpClient()
        val requestContent = chaynsCode.requestBody
        if (TextUtils.isEmpty(chaynsCode.requestUrl)) {
            return
        }

        val body = if (requestContent != null) requestContent.toRequestBody("application/json; charset=utf-8".toMediaType()) else RequestBody.create(null, ByteArray(0))
        val request = Request.Builder()
                .header("Authorization", "Bearer $locationAccessToken")
                .header("User-Agent", SlitteApp.getUserAgent())
                .url(chaynsCode.requestUrl ?: return)
                .head().post(body).build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, e, "sendPostRequest onFailure")
                (mActivity as SlitteActivity).sendQRScannerResult(result, chaynsCode.code)
            }

            override fun onResponse(call: Call, response: Response) {
                Log.d(TAG, "sendPostRequest onResponse")
                chaynsCode.responseCode = response.code
                if (response.code == 200) {
                    val nativeHandlingInPermanentMode = mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED && getToggleSwitch().getCheckedPosition() == ScannerMode.PERMANENT.value
                    val isWebDialogShown = WebDialogWrapper.getInstance()?.isWebDialogShown ?: false
                    if (nativeHandlingInPermanentMode && WebDialogWrapper.getInstance() != null && isWebDialogShown) { // native QR Code handling in permanent-mode
                        if (chaynsCode.messageBefore == null || !chaynsCode.messageBefore!!.isBlank()) {
                            if (TextUtils.isEmpty(chaynsCode.description)) {
                                chaynsCode.description = mActivity.resources
                                        .getString(R.string.success_qr_code_toast)
                            }
                            val bodyString = if (response.body != null) Gson().let {
                                try {
                                    response.body?.string()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }
                            } else null

                            val bodyStringFinal = bodyString
                            qrCodeCallback = Callback { accept ->
                                if (accept) {
                                    isPermanentClicked = true
                                    Log.i("HandleQR", "Permanent click", LogData().add("code", chaynsCode.code))
                                    handlePostResponse(bodyStringFinal, chaynsCode, result)
                                }
                            }

                            Handler(Looper.getMainLooper()).post { animateResizeDragView(true) }
                        } else {
                            val bodyString = if (response.body != null) Gson().let {
                                try {
                                    response.body?.string()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }
                            } else null

                            val bodyStringFinal = bodyString
                            handlePostResponse(bodyStringFinal, chaynsCode, result)
                            if (scannerMode == ScannerMode.PERMANENT) {
                                vibrate()
                            }
                        }
                    } else {
                        val bodyString = if (response.body != null) Gson().let {
                            try {
                                response.body?.string()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                        } else null

                        val bodyStringFinal = bodyString
                        handlePostResponse(bodyStringFinal, chaynsCode, result)
                    }
                } else {
                    showConfirmWebDialog(chaynsCode)
                }
            }
        })
    }

    private fun handlePostResponse(body: String?, chaynsCode: ChaynsCode, result: Intent) {
        if (body == null) {
            Log.i("ExecuteQR", "Execute in app")
            showConfirmWebDialog(chaynsCode)
        } else {
            val gson = Gson()
            try {
                val trimmedBody = body.trim { it <= ' ' }
                if (!TextUtils.isEmpty(trimmedBody) && !trimmedBody.contains("{")) {
                    Log.i("ExecuteQR", "Execute in app")
                    showConfirmWebDialog(chaynsCode)
                    return
                }
                val response = gson.fromJson(trimmedBody, ChaynsCCActionResponse::class.java)
                if (response != null && response.chaynsccAction != null) {
                    if (response.chaynsccAction!!.locationInfo != null && !TextUtils.isEmpty(response.chaynsccAction!!.locationInfo!!.siteId)) {
                        val siteType = response.chaynsccAction!!.locationInfo!!.siteId
                        val tappId = response.chaynsccAction!!.tappId
                        val additionalParameters = response.chaynsccAction!!.urlParameter
                        if (siteType != null && siteType.equals(SlitteApp.getSiteID(), ignoreCase = true)) {
                            Log.i("ExecuteQR", "Execute in app")
                            (mActivity as SlitteActivity).onSelectTabEvent(OnSelectTapEvent(tappId, additionalParameters, OnSelectTapEvent.TapEventType.TAPPID, false, false, false))
                        } else {
                            Log.i("ExecuteQR", "Execute in app")
                            val newLocationData = Bundle()
                            val siteURLIntern = "https://chayns.net/$siteType/tapp/index/$tappId"
                            newLocationData.putString("INTENT_EXTRA_URL_EXTERN", siteURLIntern)
                            newLocationData.putString("TAPP_ID_URL", siteURLIntern + "/tapp/" + tappId)
                            newLocationData.putString("TAPP_ID", tappId.toString())
                            newLocationData.putString("TAPP_ADDITIONAL_PARAM", response.chaynsccAction!!.urlParameter)
                            newLocationData.putBoolean("INTENT_LOGIN", true)
                            newLocationData.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)
                            newLocationData.putString("INTENT_EXTRA_TITLE", response.chaynsccAction!!.locationInfo!!.locationName)
                            if (!TextUtils.isEmpty(response.chaynsccAction!!.locationInfo!!.color)) {
                                var mainColor = response.chaynsccAction!!.locationInfo!!.color
                                if (mainColor != null && !mainColor.contains("#")) {
                                    mainColor = "#$mainColor"
                                }
                                newLocationData.putString("INTENT_MAIN_COLOR", mainColor)
                            }
                            newLocationData.putString("INTENT_COLOR_MODE", response.chaynsccAction!!.locationInfo!!.colorMode.toString())
                            newLocationData.putString("INTENT_SITEID", siteType)
                            newLocationData.putString("SITE_TAPP_QRCODE", chaynsCode.code)
                            SlitteActivity.getInstance()!!.createChaynsSiteView(newLocationData)
                        }
                    } else if (response.chaynsccAction!!.dialogIFrameConfig != null) {
                        Log.i("ExecuteQR", "Execute in app")
                        // create dialog
                        val jsonObject = JSONObject(response.chaynsccAction!!.dialogIFrameConfig!!)
                        WebDialogUtil.createWebDialogJson(mActivity, jsonObject, null, chaynsCode.code)
                    } else if (!TextUtils.isEmpty(response.chaynsccAction!!.dialog)) {
                        Log.i("ExecuteQR", "Execute in app")
                        // show form-post dialog
                        WebDialogUtil.createConfirmWebDialog(mActivity, "", response.chaynsccAction!!.dialog!!, mActivity.resources
                                .getString(R.string.ok), null, handlePostResponseCallback(), chaynsCode.code)
                    } else if (!TextUtils.isEmpty(response.chaynsccAction!!.url)) {
                        Log.i("ExecuteQR", "Execute in app")
                        // Open URL in custom tab or browser
                        SlitteApp.openCustomTabIntent(mActivity, false, response.chaynsccAction!!.url)
                    } else {
                        // Legacy execution of scaned code in webview
                        (mActivity as SlitteActivity).sendQRScannerResult(result, chaynsCode.code)
                        return
                    }
                } else if (response != null) {
                    Log.i("ExecuteQR", "Execute in app")
                    showConfirmWebDialog(chaynsCode)
                    return
                }
            } catch (e: Exception) {
                Log.e(TAG, e, "Error parsing response body")
                Log.i("ExecuteQR", "Execute in app")
                showConfirmWebDialog(chaynsCode)
            }
        }
        // send codeTrackingId to server
        sendCodeTrackingEntry(chaynsCode)
    }

    // Shows the success message, or the failure message if the request did not answer with 200
    private fun showConfirmWebDialog(chaynsCode: ChaynsCode?) {
        var message = chaynsCode?.messageSuccess
        if (TextUtils.isEmpty(message) && chaynsCode?.responseCode != 200) {
            message = chaynsCode?.messageFailure
        }
        if (!TextUtils.isEmpty(message)) {
            assert(message != null)
            WebDialogUtil.createConfirmWebDialog(mActivity, "", message!!, mActivity.resources
                    .getString(R.string.ok), null, showConfirmWebDialogCallback(), chaynsCode?.code)
        }
    }

}
