package com.Renrivo.android.slitte.qrscanner

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import java.io.IOException
import java.io.Serializable
import java.util.Locale

import net.minidev.json.JSONValue

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class QRScannerSlidingDialog {
    private var cameraX: Camera? = null

    private var mIsFlashActive = false
    private var geoLocation: RequestGeoLocationCall.GeoLocation? = null

    private var mInitialMotionY = 0f

    private var isWaitingExecution = false

    private var isCameraStarted = false
    private var cameraControl: CameraControl? = null

    private var scannerMode = ScannerMode.NORMAL
    var isPermanentClicked = false

    var permanentClickCode: String? = null

    private var hasCameraPermission: Boolean? = null

    /**
     * value is the position on the toggle switch, compared against getCheckedPosition().
     */
    enum class ScannerMode(val value: Int) {
        NORMAL(0),
        PERMANENT(1),
        FLASH(2),
        ZOOM(3),
        PHOTO(4);
    }

    private inner class SendCodeTrackingCallback : HttpCallback() {
        override fun onResponse(response: Response) {
            try {
                val responseCode = response.code
                // Any 2xx status counts as success. Nothing is retried either way.
                if (responseCode >= 200 && responseCode <= 299) {
                    Log.d(TAG, "Got success response $responseCode")
                } else {
                    Log.e(TAG, "Got unsuccessful response $responseCode")
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex, "Exception in sendCodeTrackingEntry")
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            Log.e(TAG, e, "Failed to send code pressed event")
        }
    }

    /**
     * Sends a tracking entry only for code types 1, 2, 4, 11 and 12. The request is enqueued, and
     * its outcome is only logged.
     */
    private fun sendCodeTrackingEntry(chaynsCode: ChaynsCode?) {
        if (chaynsCode != null) {
            // only these code types are tracked
            when (chaynsCode.type) {
                1, 2, 4, 11, 12 -> {
                }
                else ->                    // no combination for tracking
                    return
            }
            try {
                val client: OkHttpClient = OkHttpClient()
                var targetID = chaynsCode.personId
                var targetName: String? = null
                // If there is no personId, the site and its location name become the target, but
                // only when locationInfo is present.
                if (TextUtils.isEmpty(targetID) && chaynsCode.locationInfo != null) {
                    targetID = chaynsCode.siteId
                    targetName = chaynsCode.locationInfo!!.locationName
                }
                // A missing target is only logged, and the entry is still sent.
                if (TextUtils.isEmpty(targetID)) {
                    Log.e(TAG, "QR Code " + chaynsCode.code + " does not has targetId")
                }
                // The name is JSON-escaped and quoted, and a null name becomes a JSON null
                // literal.
                val name: String? = if (chaynsCode.getName() != null) ("\""
                        + JSONValue.escape(chaynsCode.getName()) + "\"") else null
                if (targetName != null) targetName = JSONValue.escape(targetName)
                val payload: String = " {\n" +
                        "                    \"code\": \"" + chaynsCode.code + "\",\n" +
                        "                    \"codeType\": " + chaynsCode.type + ",\n" +
                        "                    \"name\": " + name + ",\n" +
                        "                    \"targetId\": \"" + targetID + "\",\n" +
                        "                    \"targetName\": \"" + targetName + "\"\n" +
                        "                    } "

                val body: RequestBody = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
                val request: Request = Request.Builder()
                        .url("https://webapi.example/ChaynsCodeAdministration/v1.0/tracking")
                        .header("User-Agent", SlitteApp.getUserAgent())
                        .header("Authorization", "Bearer " + LoginManager.getInstance().getCurrentToken())
                        .header("Accept", "application/json")
                        .post(body)
                        .build()

                client.newCall(request).enqueue(SendCodeTrackingCallback())
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e(TAG, ex, "sendCodeTracking exception")
            }
        }
    }

    private fun resetWaitAnimation() {
        // Posted to the UI thread so it can be called from background callbacks.
        mActivity.runOnUiThread(Runnable { animateResizeDragView(false) })
    }

    private val vTouchDrag: View?

    fun resizeDragView(isBig: Boolean) {
        if (vTouchDrag != null) {
            val params =
                    vTouchDrag!!.layoutParams as RelativeLayout.LayoutParams
            // The pivot sits at the bottom edge, so scaling shrinks the view toward it. At a
            // height of 40, a scale of 0.7 draws it 28 tall with the bottom fixed.
            vTouchDrag!!.pivotY = params.height.toFloat()
            if (isBig) {
                vTouchDrag!!.scaleY = 1f
            } else {
                vTouchDrag!!.scaleY = 0.7f
            }
        }
    }

    private fun llHandle_OnClick(View: View) {
        if (TransparencyBarcodeScannerDialog.getInstance()?.isCameraStarted == true) {
            return
        }
        // A zero delay still defers the click until the current event has been handled.
        Handler(Looper.getMainLooper()).postDelayed({ mParentView.handleClick() }, 0)
    }

    private fun llHandle_OnTouch(View: View, event: MotionEvent): Boolean {
        if (TransparencyBarcodeScannerDialog.getInstance()?.isCameraStarted == true) {
            return false
        }
        val action: Int = event.action
        val eventY = event.y
        val delta: Float = eventY - mInitialMotionY
        // Every branch returns false, so the touch is never consumed and the click listener still
        // fires.
        return when (action) {
            MotionEvent.ACTION_DOWN -> {
                mInitialMotionY = eventY
                false
            }
            MotionEvent.ACTION_MOVE -> {
                false
            }
            MotionEvent.ACTION_UP -> {
                // A downward drag of more than 100 px from the ACTION_DOWN point moves the panel
                // one step: SEARCH to EXPANDED, or EXPANDED to COLLAPSED. Other states are left
                // unchanged.
                if (delta > 100) {
                    if (mParentView.panelState == SlidingUpPanelLayout.PanelState.SEARCH) {
                        mParentView.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                    } else if (mParentView.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        mParentView.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                    }
                }
                // Cleared after each gesture so the next delta is measured from a fresh
                // ACTION_DOWN.
                mInitialMotionY = 0f
                false
            }
            else -> {
                false
            }
        }
    }

    private fun turnFlash(on: Boolean) {
        try {
            // A null permission counts as not granted.
            if (hasCameraPermission != true) {
                return
            }
            if (cameraX != null && cameraX!!.getCameraInfo().hasFlashUnit()) {
                if (!on) {
                    // enableTorch is only called when the requested state differs from
                    // mIsFlashActive, so repeated calls are no-ops.
                    if (mIsFlashActive) {
                        cameraControl?.enableTorch(false)
                        mIsFlashActive = false
                    }
                } else {
                    if (!mIsFlashActive) {
                        cameraControl?.enableTorch(true)
                        mIsFlashActive = true
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex, "Failed to toggle flash")
        }
    }

    private fun mainLayoutQR_OnClick(View: View) {
        if (isWaitingExecution) return
        mParentView.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        // The keyboard is hidden 200 ms after the expand request, using the clicked view's window
        // token.
        Handler(Looper.getMainLooper()).postDelayed({ getImm().hideSoftInputFromWindow(View.getWindowToken(), 0) }, 200)
    }

    private val mActivity: Activity
    private val mParentView: SlidingUpPanelLayout
    fun setScanResult(rawResult: String?) {
        // Kept before null is turned into "", because permanentClickCode must receive the raw
        // value.
        val originalRawResult = rawResult
        var rawResult = rawResult
        if (rawResult == null) {
            rawResult = ""
        }

        // Brings the app's own launch activity up first when the app is in the background.
        if (!SlitteApp.isAppForeground()) {
            //if needed, slitte and all components will be created and started
            val launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName())
            mActivity.startActivity(launchIntent)
        }

        val slitteInstance: SlitteActivity? = SlitteActivity.getInstance()
        val navManager: BaseNavigationManager? = slitteInstance?.getNavigationManager()
        val locationFragment: ChaynsLocationFragment? = navManager?.getChaynsLocationFragment()
        var isUnhandledWebDialogPermanentClick = false
        // A scan counts as an unhandled permanent click only when the panel is collapsed, the
        // toggle sits on PERMANENT, and a web dialog is shown or a non-sticky location fragment is
        // visible.
        if (mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED
                && getToggleSwitch().getCheckedPosition() == ScannerMode.PERMANENT.value) {
            isUnhandledWebDialogPermanentClick = if (WebDialogWrapper.getInstance()?.isWebDialogShown() == true) {
                true
            } else locationFragment != null && locationFragment.isShown() && !locationFragment.isStickyLocation()
        }
        // Reset on every scan before the new result is classified.
        isPermanentClicked = false
        if (!isUnhandledWebDialogPermanentClick) {
            // Any other scan clears the code from an earlier permanent click.
            permanentClickCode = null
            if (scannerMode != ScannerMode.PERMANENT && mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                Log.e("HandleQR", "MagicQR scan. This should not be possible!")
            } else if (scannerMode == ScannerMode.PERMANENT && mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                Log.i("HandleQR", "Permanent scan")
            } else {
                Log.i("HandleQR", "Open Scanner")
            }
        } else {
            // Stores the unmodified value, so a null scan leaves this null rather than "".
            permanentClickCode = originalRawResult
        }
        Log.v(TAG, "SetScanResult", LogData().add("rawResult", rawResult))
        val intentQR: Intent
        val Res = Bundle()
        Res.putString("INTENT_QR_CODE_RESULT", rawResult)
        Res.putSerializable("INTENT_QR_GEO_LATITUDE", geoLocation as Serializable?)
        intentQR = Intent()
        intentQR.putExtras(Res)

        // the code is the last path segment of the scanned value
        val code = rawResult.substring(rawResult.lastIndexOf("/") + 1)

        mActivity.setResult(QRScannerDialog.REQUEST_IMAGE_CAPTURE, intentQR)
        if (SlitteApp.isChaynsApp()) {
            if (rawResult.lowercase(Locale.getDefault()).contains("chayns.cc")) {
                var slittecode: String
                if (rawResult.lowercase(Locale.ROOT).contains("c=")) {
                    // Keeps what follows the last "?" and then what follows the last "c=", e.g.
                    // "x?c=AB" gives "c=AB" and then "AB".
                    slittecode = rawResult.substring(rawResult.lastIndexOf("?") + 1)
                    val cIndex = slittecode.lastIndexOf("c=") + 2
                    slittecode = slittecode.substring(cIndex)
                    scanBleDevicesForQrCode(slittecode)
                } else {
                    scanBleDevicesForQrCode(code)
                }

            }
        }
        if (rawResult.lowercase(Locale.getDefault()).contains("chayns.cc") || rawResult.lowercase(Locale.getDefault()).contains("gutschein?c=") || rawResult.lowercase(Locale.getDefault()).contains("voucher?c=") || rawResult.lowercase(Locale.getDefault()).contains("gutscheine?c=")) {
            // When isChaynsWebViewCallback() is true, the lookup is skipped and the code goes
            // straight to handleScanResult.
            if (!SlitteActivity.getInstance()!!.isChaynsWebViewCallback()) {
                checkCode(code, object : HttpCallback() {
                    override fun onResponse(response: Response) {
                        try {
                            val chaynsCode = ChaynsCode()
                            chaynsCode.responseCode = response.code
                            // Only a 200 reply with a body is parsed as a code. Other statuses, a
                            // missing body and parse errors all fall back to handleScanResult with
                            // the plain code.
                            if (response.code == 200) {
                                if (response.body != null) {
                                    val s = response.body!!.string()
                                    val newResponse = Gson().fromJson(s.trim { it <= ' ' }, ChaynsCode::class.java)
                                    val toastMessage = mActivity.resources.getString(R.string.success_qr_code_toast)
                                    newResponse.description = toastMessage
                                    handleChaynsCode(intentQR, newResponse)
                                } else {
                                    handleScanResult(intentQR, code)
                                }
                            } else {
                                handleScanResult(intentQR, code)
                            }
                        } catch (ex: Exception) {
                            Log.w(TAG, ex, "Unhandled error while processing code response")
                            handleScanResult(intentQR, code)
                        }
                    }

                    // A network failure shows an error dialog on the UI thread and still hands the
                    // code to handleScanResult on the main looper, so the scan is never dropped.
                    override fun onFailure(call: Call, e: IOException) {
                        val activity: Activity = mActivity
                        activity.runOnUiThread(Runnable {
                            val builder: NativeDialog.Builder = NativeDialog.Builder(activity)
                                    .setMessage(activity.resources.getString(R.string.chayns_codesWebview_error_resolveError) + " " + activity.resources.getString(R.string.chayns_codesWebview_error_networkExtra))
                            builder.addButton(activity.resources.getString(R.string.chayns_codesWebview_error_ok)) { }
                                    .build()
                                    .show()
                        })
                        Log.e(TAG, e, "Error sending the calling code")
                        val mainHandler = Handler(Looper.getMainLooper())
                        val myRunnable = Runnable {
                            handleScanResult(intentQR, code)
                        }
                        mainHandler.post(myRunnable)
                    }
                })
            } else {
                handleScanResult(intentQR, code)
            }
        } else {
            handleScanResult(intentQR, code)
        }
    }

    companion object {
        internal val TAG = QRScannerSlidingDialog::class.java.name
    }
}
