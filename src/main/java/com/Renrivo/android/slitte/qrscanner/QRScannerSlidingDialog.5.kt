package com.Renrivo.android.slitte.qrscanner

import android.app.Activity
import android.content.Intent
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.text.TextUtils
import android.view.View
import com.Renrivo.android.chayns.calls.action.general.OpenARViewCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.ar.ImageTrackingFragment
import com.Renrivo.android.slitte.documentscanner.DocumentScannerActivity
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState
import com.Renrivo.android.slitte.unity.ChaynsUnityPlayerActivity
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class QRScannerSlidingDialog(
    private val mActivity: Activity,
    private val mParentView: SlidingUpPanelLayout
) {

    var isPermanentClicked = false
    private var llErrorNoPermission: QrScannerErrorNoPermission? = null
    private var qrCodeCallback: Callback<Boolean>? = null
    private var scannerMode: ScannerMode? = null
    /**
     * Used as the background colour of the no-permission view.
     */
    private var slidingColor = 0

    private fun executeQrCode(result: Intent, chaynsCode: ChaynsCode) {
        when (chaynsCode.type) {
            // request codes are handled via preparePostRequest and are not tracked here
            ChaynsCodeType.REQUEST.value -> return
            // In-app opening needs both locationInfo and a non-empty siteId. Otherwise the raw
            // code goes back as a scanner result. The open call runs on Dispatchers.Default, off
            // the main thread.
            ChaynsCodeType.SITE.value -> if (chaynsCode.locationInfo != null && !TextUtils.isEmpty(chaynsCode.siteId)) {
                CoroutineScope(Dispatchers.Default).launch {
                    (mActivity as? SlitteActivity)?.openChaynsCodeLocation(chaynsCode)
                }
            } else {
                SlitteActivity.instance?.sendQRScannerResult(result, chaynsCode.code)
            }
            ChaynsCodeType.TAPP.value -> if (chaynsCode.locationInfo != null && !TextUtils.isEmpty(chaynsCode.siteId)) {
                CoroutineScope(Dispatchers.Default).launch {
                    (mActivity as? SlitteActivity)?.openChaynsCodeTapp(chaynsCode)
                }
            } else {
                SlitteActivity.instance?.sendQRScannerResult(result, chaynsCode.code)
            }
            ChaynsCodeType.DIALOGIFRAME.value, ChaynsCodeType.DIALOGIFRAMEWITHTAPPFALLBACK.value -> {
                Log.i("ExecuteQR", "Execute in app")
                try {
                    val dialogIframeConfig = chaynsCode.dialogIframeConfig
                    if (dialogIframeConfig != null) {
                        // The url field is always overwritten with dialogIframeUrl. A null config
                        // opens nothing but is still tracked, and invalid JSON is logged.
                        val config = JSONObject(dialogIframeConfig)
                        config.put("url", chaynsCode.dialogIframeUrl)
                        WebDialogUtil.createWebDialogJson(mActivity, config, null, chaynsCode.code)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e, "Error parsing DialogIframeConfig")
                }
            }
            ChaynsCodeType.OPEN_DOCUMENT_SCANNER.value -> {
                // Without a SlitteActivity or its web view nothing opens, but the code is still
                // tracked below.
                val activity = mActivity as? SlitteActivity
                if (activity != null) {
                    val chaynsWebView = activity.chaynsCodesWebView?.chaynsWebView as? IChaynsWebView
                    if (chaynsWebView != null) {
                        DocumentScannerActivity.launchWithUpload(activity, chaynsWebView, true, null, null)
                    }
                }
            }
            ChaynsCodeType.UNITYMODEL.value -> if (!TextUtils.isEmpty(chaynsCode.unityModel)) {
                val activity = mActivity as? BaseFragmentActivity
                if (activity != null) {
                    val call = Gson().fromJson(chaynsCode.unityModel!!, OpenARViewCall::class.java)
                    if (call.positionType == 1) {
                        ChaynsUnityPlayerActivity.launch(
                            activity,
                            call.models!!,
                            call.positionType!!,
                            call.gpsPosition!!,
                            call.useDebug,
                            call.gestureSettings
                        )
                    } else {
                        call.positionType
                    }
                    ImageTrackingFragment.launch(
                        activity,
                        call.models!!,
                        call.positionType!!,
                        call.imageTracking!!,
                        call.useDebug,
                        call.gestureSettings
                    )
                }
            } else {
                Log.e(TAG, "Received unity model call without data", LogData().add("code", chaynsCode.code))
            }
            else -> SlitteActivity.instance?.sendQRScannerResult(result, chaynsCode.code)
        }
        // Reached for every type except REQUEST, including cases where nothing was opened.
        sendCodeTrackingEntry(chaynsCode)
    }

    private fun showErrorNoPermission(permission: Boolean) {
        // The lookup by R.id.llNoPermission keeps the error view from being added twice, whatever
        // the number of calls.
        val view = mMainLayout.findViewById<View>(R.id.llNoPermission)
        if (!permission) {
            if (view == null) {
                rlCameraOverlay.visibility = View.GONE
                flCameraPreview.visibility = View.GONE
                mainLayoutBackground.visibility = View.GONE
                llErrorNoPermission = QrScannerErrorNoPermission(mActivity, null).apply {
                    setLLBackgroundColor(slidingColor)
                }
                // Index 0 places the error view beneath the other children of rlScannerContent.
                rlScannerContent.addView(llErrorNoPermission, 0)
            }
        } else if (view != null) {
            rlCameraOverlay.visibility = View.VISIBLE
            flCameraPreview.visibility = View.VISIBLE
            mainLayoutBackground.visibility = View.VISIBLE
            qrIcon.visibility = View.VISIBLE
            rlRoot.removeView(llErrorNoPermission)
            llErrorNoPermission = null
        }
    }

    private fun vibrate() {
        try {
            // API 26 and later take a VibrationEffect. The 200 ms one-shot is tagged as alarm
            // usage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect = VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrator.vibrate(effect, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            } else {
                // Pattern: 0 ms delay, 200 ms on. A repeat index of -1 plays it once.
                val pattern = longArrayOf(0, 200)
                vibrator.vibrate(pattern, -1)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Check if the code has a WebDialog attached to it
     */
    private fun codeOpensDialog(chaynsCode: ChaynsCode) =
        if (chaynsCode.type == ChaynsCodeType.REQUEST.value) {
            // A blank messageBefore counts as no dialog, the same as null.
            !(chaynsCode.messageBefore == null || chaynsCode.messageBefore.isBlank())
        } else chaynsCode.type == ChaynsCodeType.PERSON.value ||
                chaynsCode.type == ChaynsCodeType.FIXEDTRANSACTION.value ||
                chaynsCode.type == ChaynsCodeType.SHOPORTRANSACTION.value ||
                chaynsCode.type == ChaynsCodeType.SENDMONEYTOLOCATION.value ||
                chaynsCode.type == ChaynsCodeType.DIALOGIFRAME.value ||
                chaynsCode.type == ChaynsCodeType.DIALOGIFRAMEWITHTAPPFALLBACK.value

    @Suppress("NestedBlockDepth", "ComplexMethod")
    private fun handleChaynsCode(result: Intent, chaynsCode: ChaynsCode) {
        // Any panel state other than COLLAPSED counts as the expanded scanner, which is closed
        // before the code is handled.
        val isChaynsFragment = mParentView.panelState != PanelState.COLLAPSED
        if (isChaynsFragment) {
            SlitteActivity.instance?.closeSlidingQRScanner()
        }
        var shouldHandleInPermanentMode = false
        val chaynsLocationFragment = SlitteActivity.instance?.navigationManager?.chaynsLocationFragment
        // in collapsed permanent mode the code is only offered and executed after a click
        if (mParentView.panelState == PanelState.COLLAPSED &&
            toggleSwitch.checkedPosition == ScannerMode.PERMANENT.value
        ) {
            // In collapsed permanent mode a code is deferred when a web dialog is shown, or when a
            // non-sticky location fragment is shown and the code would not open its own dialog. A
            // deferred code is only stored in qrCodeCallback and runs after a click.
            shouldHandleInPermanentMode =
                (
                    WebDialogWrapper.instance?.isWebDialogShown == true
                ) ||
                (
                    chaynsLocationFragment?.isShown == true && chaynsLocationFragment?.isStickyLocation == false &&
                        !codeOpensDialog(chaynsCode)
                    )
        }
        if (mParentView.panelState == PanelState.COLLAPSED &&
            toggleSwitch.checkedPosition == ScannerMode.PERMANENT.value
        ) {
            // The same code already open in the shown web dialog is dropped here without tracking,
            // so rescanning a visible code does nothing.
            if (WebDialogWrapper.instance?.isWebDialogShown == true &&
                WebDialogWrapper.instance?.hasQrCode(chaynsCode.code) == true
            ) {
                return
            }
            // The same applies to a code that matches the location fragment currently shown.
            if (chaynsLocationFragment != null && chaynsLocationFragment.isShown &&
                chaynsCode.code == chaynsLocationFragment.fragmentQrCode
            ) {
                return
            }
        }
        if (SlitteActivity.instance == null) {
            return
        }
        SlitteActivity.instance?.lastVisitedUrl = null
        // forceWeb codes skip the type dispatch and are tracked at scan time, even when deferred.
        // Other codes are tracked in executeQrCode, so a deferred code is only tracked if it is
        // clicked.
        if (chaynsCode.forceWeb) {
            // The cast throws unless mActivity is a SlitteActivity.
            if (!shouldHandleInPermanentMode) {
                (mActivity as SlitteActivity).sendQRScannerResult(
                    result,
                    chaynsCode.code
                )
                // Vibration is only given in permanent mode.
                if (scannerMode == ScannerMode.PERMANENT) {
                    vibrate()
                }
            } else {
                // Only one deferred code is kept, and a later scan replaces it. A false result
                // leaves the code unexecuted.
                qrCodeCallback = Callback { b ->
                    if (b) {
                        isPermanentClicked = true
                        com.renrivo.javaLogger.Log.i(
                            "HandleQR",
                            "Permanent click",
                            LogData().add("code", chaynsCode.code)
                        )
                        SlitteActivity.instance?.sendQRScannerResult(result, chaynsCode.code)
                    }
                }
                Handler(Looper.getMainLooper())
                    .post { animateResizeDragView(true) }
            }
            sendCodeTrackingEntry(chaynsCode)
            return
        }
        when (chaynsCode.type) {
            ChaynsCodeType.REQUEST.value -> if (!TextUtils.isEmpty(
                    chaynsCode.messageBefore
                )
            ) {
                // A request with messageBefore skips its confirm dialog when it is deferred while
                // a web dialog is shown.
                val showSuccessDialog =
                    shouldHandleInPermanentMode && WebDialogWrapper.instance != null &&
                        WebDialogWrapper.instance!!.isWebDialogShown
                if (showSuccessDialog) {
                    // This mutates chaynsCode, so the empty description becomes the success text
                    // shown for the deferred code.
                    if (TextUtils.isEmpty(chaynsCode.description)) {
                        val success = mActivity.resources.getString(R.string.success_qr_code_toast)
                        chaynsCode.description = success
                    }
                    qrCodeCallback = Callback { b ->
                        if (b) {
                            isPermanentClicked = true
                            com.renrivo.javaLogger.Log.i(
                                TAG,
                                "Permanent click",
                                LogData().add("code", chaynsCode.code)
                            )
                            SlitteActivity.instance?.sendQRScannerResult(result, chaynsCode.code)
                        }
                    }
                    Handler(Looper.getMainLooper()).post { animateResizeDragView(true) }
                } else {
                    val messageBefore = chaynsCode.messageBefore
                    if (messageBefore != null) {
                        WebDialogUtil.createConfirmWebDialog(
                            mActivity,
                            "",
                            messageBefore,
                            mActivity.resources.getString(R.string.yes),
                            mActivity.resources.getString(R.string.no),
                            object : OnConfirmDialogResultCallback {
                                override fun onResult(which: Int) {
                                    // Only result 1 posts the request. Any other result drops the
                                    // code.
                                    if (which == 1) {
                                        preparePostRequest(result, chaynsCode)
                                    }
                                }
                            },
                            chaynsCode.code
                        )
                    }
                    if (scannerMode == ScannerMode.PERMANENT) {
                        vibrate()
                    }
                }
            } else {
                if (shouldHandleInPermanentMode) {
                    qrCodeCallback = Callback { b ->
                        if (b) {
                            isPermanentClicked = true
                            com.renrivo.javaLogger.Log.i(
                                TAG,
                                "Permanent click",
                                LogData().add("code", chaynsCode.code)
                            )
                            executeQrCode(result, chaynsCode)
                        }
                    }
                    // runOnUiThread runs at once when already on the UI thread, while Handler.post
                    // always queues.
                    mActivity.runOnUiThread { animateResizeDragView(true) }
                } else {
                    preparePostRequest(result, chaynsCode)
                    if (scannerMode == ScannerMode.PERMANENT) {
                        vibrate()
                    }
                }
            }
            else -> if (!shouldHandleInPermanentMode) {
                executeQrCode(result, chaynsCode)
                if (scannerMode == ScannerMode.PERMANENT) {
                    vibrate()
                }
            } else {
                if (TextUtils.isEmpty(chaynsCode.description)) {
                    val success = mActivity.resources.getString(R.string.success_qr_code_toast)
                    chaynsCode.description = success
                }
                qrCodeCallback = Callback { b ->
                    if (b) {
                        isPermanentClicked = true
                        com.renrivo.javaLogger.Log.i(
                            "HandleQR",
                            "Permanent click",
                            LogData().add("code", chaynsCode.code)
                        )
                        executeQrCode(result, chaynsCode)
                    }
                }
                mActivity.runOnUiThread { animateResizeDragView(true) }
            }
        }
    }

    /**
     * value is compared with toggleSwitch.checkedPosition, so the numbers must match the toggle
     * positions.
     */
    enum class ScannerMode(val value: Int) {
        NORMAL(0),
        PERMANENT(1),
        FLASH(2),
        ZOOM(3),
        PHOTO(4),
    }

    /**
     * The types of scanned chayns codes.
     */
    enum class ChaynsCodeType(val value: Int) {
        BLANK(0),
        SITE(1),
        TAPP(2),
        URL(3),
        REQUEST(4),
        PERSON(5),
        SHOP(6),
        FIXEDTRANSACTION(7),
        SHOPORTRANSACTION(8),
        SENDMONEYTOLOCATION(9),
        REMOTELOCK(10),
        DIALOGIFRAME(11),
        DIALOGIFRAMEWITHTAPPFALLBACK(12),
        UNITYMODEL(15),
        OPEN_DOCUMENT_SCANNER(16),
        BLANKORDER(100),
        SALESPLATFORMBLANKARTICLE(101),
    }

    companion object {
        private val TAG = QRScannerSlidingDialog::class.java.name

        var SCAN_MODE: String = ""
    }
}
