package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory
import com.Renrivo.android.chayns.calls.factories.PaymentFactory
import com.Renrivo.android.chayns.calls.factories.QRCodeFactory
import com.Renrivo.android.chayns.calls.factories.UIFactory
import com.Renrivo.android.chayns.calls.factories.UiActionFactory
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.ar.ImageTrackingFragment
import com.Renrivo.android.slitte.manager.OtaKeyController
import com.Renrivo.android.slitte.unity.ChaynsUnityPlayerActivity
import com.Renrivo.android.slitte.web.IChaynsWebView

/**
 * The request handler of a web view (ChaynsWebView.setCallsInterface): its factories, each made on
 * first use, and the host's other call targets (Unity model, car-key commands).
 */
class ChaynsCallsInterface(private val webView: IChaynsWebView, private val webviewType: ChaynsUIFactory.WebviewType) : BaseCallsInterface {
    private val ui by lazy { ChaynsUIFactory(webView, webviewType) }
    private val uiAction by lazy { ChaynsUIActionFactory(webView) }
    private val qrCode by lazy { ChaynsQRCodeFactory(webView) }
    private val bluetooth by lazy { ChaynsBluetoothFactory(webView) }
    private val payment by lazy { ChaynsPaymentFactory(webView) }
    private val bleDevices by lazy { ChaynsBleDevicesFactory(webView.activity) }

    private val host = object : BaseCallsInterface.CallInterface {
        override fun showUnityModel(models: List<ShowUnityModelCall.Model>, positionType: Int, positionValue: ShowUnityModelCall.PositionValue,
                                    useDebug: Boolean, gestureSettings: ShowUnityModelCall.GestureSettings) {
            val activity = webView.activity as? BaseFragmentActivity ?: return
            if (positionType == ShowUnityModelCall.PositionType.STATIC_GPS) {
                ChaynsUnityPlayerActivity.launch(activity, models, positionType, positionValue, useDebug, gestureSettings)
            } else {
                ImageTrackingFragment.launch(activity, models, positionType, positionValue, useDebug, gestureSettings)
            }
        }

        override fun sendOtaCommand(commandType: Int?, booking: OtaSendCommandCall.OtaVehicleBooking?, settings: OtaSendCommandCall.OtaSettings?,
                                    callback: Callback<OtaSendCommandCall.OtaCommandResult>?) {
            OtaKeyController.getINSTANCE().executeOtaCommand(commandType, booking, settings, callback)
        }
    }

    override fun getUIFactory(): UIFactory = ui
    override fun getUiActionFactory(): UiActionFactory = uiAction
    override fun getQRCodeFactory(): QRCodeFactory = qrCode
    override fun getBluetoothFactory(): BluetoothFactory = bluetooth
    override fun getPaymentFactory(): PaymentFactory = payment
    override fun getBleDevicesFactory(): BleDevicesFactory = bleDevices
    override fun getCallInterface(): BaseCallsInterface.CallInterface = host
}
