package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.general.*;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayPaymentCall;
import com.Renrivo.android.slitte.data.model.DetectBeaconsCallWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * The one table from a page's call name to its call class. Only calls whose factory (or host)
 * method exists are listed.
 */
public final class ChaynsCalls {

    private static final Map<String, Class<? extends BaseChaynsCall>> CALLS = new HashMap<>();
    private static final Gson GSON = new Gson();

    static {
        put("setCurrentPromotionSettings", SetCurrentPromotionSettingsCall.class);
        put("setDisplayBrightness", SetDisplayBrightnessCall.class);
        put("onBackButtonPressed", OnBackButtonPressedCall.class);
        put("disableSwipeBackGesture", DisableSwipeBackGestureCall.class);
        put("setKeepScreenOn", SetKeepScreenOnCall.class);
        put("showAppInfo", ShowAppInfoCall.class);
        put("geoLocationRequest", GeoLocationRequestCall.class);
        put("storageRequest", StorageRequestCall.class);
        put("registerSetAdminSwitch", RegisterSetAdminSwitchCall.class);
        put("requestPermission", RequestPermissionCall.class);
        put("isPermissionGranted", IsPermissionGrantedCall.class);
        put("startInternalActivity", StartInternalActivityCall.class);
        put("authProvidersLogin", AuthProvidersLoginCall.class);
        put("startScreenBlinker", StartScreenBlinkerCall.class);
        put("setSettingsRadio", SetSettingsRadioCall.class);
        put("getRadioInfo", GetRadioInfoCall.class);
        put("showTutorial", ShowTutorialCall.class);
        put("orientationListener", OrientationListenerCall.class);
        put("showCaptionButton", ShowCaptionButtonCall.class);
        put("hideCaptionButton", HideCaptionButtonCall.class);
        put("setBottomTapps", SetBottomTappsCall.class);
        put("openSettingsActivity", OpenSettingsActivityCall.class);
        put("openCommunicationActivity", OpenCommunicationActivityCall.class);
        put("showToast", ShowToast.class);
        put("showInteractionIndicator", ShowInteractionIndicatorCall.class);
        put("hideInteractionIndicator", HideInteractionIndicatorCall.class);
        put("scanDocument", ScanDocumentCall.class);
        put("enableOfflineSnackbar", EnableOfflineSnackbarCall.class);
        put("playPromotion", PlayPromotionCall.class);
        put("removeOldPromotion", RemoveOldPromotionCall.class);
        put("forceRerenderWebview", ForceRerenderWebviewCall.class);
        put("isPTREnabled", IsPTREnabledCall.class);
        put("registerRefreshRequest", RegisterRefreshRequestCall.class);
        put("unregisterBackButtonClick", UnregisterBackButtonClickCall.class);
        put("registerBackButtonClick", RegisterBackButtonClickCall.class);
        put("enablePTR", EnablePTRCall.class);
        put("showWaitCursor", ShowWaitCursorCall.class);
        put("setScreenOrientation", SetScreenOrientationCall.class);
        put("getScreenOrientation", GetScreenOrientationCall.class);
        put("getSavedScreenOrientation", GetSavedScreenOrientationCall.class);
        put("saveScreenOrientation", SaveScreenOrientationCall.class);
        put("toggleTitleImage", ToggleTitleImageCall.class);
        put("showFABButton", UpdateFloatingActionButtonCall.class);
        put("hideFABButton", HideFABButtonCall.class);
        put("selectAlbumById", SelectAlbumByIdCall.class);
        put("selectAlbumByName", SelectAlbumByNameCall.class);
        put("selectTappById", SelectTappByIdCall.class);
        put("selectTappByName", SelectTappByNameCall.class);
        put("selectTappByShowName", SelectTappByShowNameCall.class);
        put("selectTappByPosition", SelectTappByPositionCall.class);
        put("selectBottomTapp", SelectBottomTappCall.class);
        put("selectTapp", SelectTappCall.class);
        put("showImageViewer", ShowPictureCall.class);
        put("closeInternalURL", CloseInternalURLCall.class);
        put("closeCurrentView", CloseCurrentViewCall.class);
        put("removeSubTapp", RemoveSubTappCall.class);
        put("refreshView", RefreshViewCall.class);
        put("createOrUpdateSubTapp", CreateOrUpdateSubTappCall.class);
        put("createTappShortcut", CreateTappShortcutCall.class);
        put("createShortcut", CreateShortcutCall.class);
        put("openExternalUrl", OpenExternalUrlCall.class);
        put("openChaynsSite", OpenChaynsSiteCall.class);
        put("openInternalURL", ShowInternalURL.class);
        put("showVideo", ShowVideoCall.class);
        put("vibrate", VibrateCall.class);
        put("showMyChaynsNotificationsDialog", ShowMyChaynsNotificationsDialogCall.class);
        put("enableAdminSwitch", EnableAdminSwitchCall.class);
        put("changeBottomMenuItemIcon", ChangeBottomMenuItemIconCall.class);
        put("openPhoneSettings", OpenPhoneSettingsCall.class);
        put("screenshot", ScreenshotCall.class);
        put("screencast", ScreencastCall.class);
        put("selectSmartClient", SelectSmartClientCall.class);
        put("selectSmartClientEntry", SelectSmartClientEntryCall.class);
        put("showQRCode", ShowQRCodeCall.class);
        put("generateQRCode", GenerateQRCodeCall.class);
        put("scanQRCode", QRScanCall.class);
        put("slidingScanQRCode", SlidingQRScanCall.class);
        put("hiddenQRScan", HiddenQRScanCall.class);
        put("showOPMQRCode", ShowOPMQRCodeCall.class);
        put("checkConnectedQrCodeScanner", GetQrScanConnectionCall.class);
        put("openSlidingQRScanner", OpenSlidingQRScannerCall.class);
        put("detectQRCode", DetectQRCodeCall.class);
        put("transparencyBarcodeScan", TransparencyBarcodeScanCall.class);
        put("isBluetoothEnabled", IsBluetoothEnabledCall.class);
        put("connectBluetoothDevice", ConnectBluetoothDeviceCall.class);
        put("disconnectBluetoothDevice", DisconnectBluetoothDeviceCall.class);
        put("getConnectedBluetoothDevice", GetConnectedBluetoothDeviceCall.class);
        put("scanForBluetoothDevices", ScanForBluetoothDevicesCall.class);
        put("pairBluetoothDevice", PairBluetoothDeviceCall.class);
        put("unpairAllBluetoothDevices", UnpairAllBluetoothDevicesCall.class);
        put("unpairBluetoothDevice", UnpairBluetoothDeviceCall.class);
        put("startBluetoothConnectionListener", StartBluetoothConnectionListenerCall.class);
        put("stopBluetoothScan", StopBluetoothScanCall.class);
        put("writeToBluetoothDevice", WriteToBluetoothDeviceCall.class);
        put("enableBluetooth", EnableBluetoothCall.class);
        put("bleScanDevices", BleScanDevicesCall.class);
        put("bleIdentifierAdvertised", BleIdentifierAdvertisedCall.class);
        put("bleWifiScan", BleWifiScanCall.class);
        put("bleConnectWifi", BleWifiConnectCall.class);
        put("bleServer", BleServerCall.class);
        put("stopBleWifiScan", StopBleWifiScanCall.class);
        put("startBlePersonSearch", FindBleAirdentifyCall.class);
        put("getBleDevices", GetBleDevicesCall.class);
        put("detectBeacons", DetectBeaconsCallWrapper.DetectBeaconCall.class);
        put("checkBluetoothStatus", CheckBluetoothStatusCall.class);
        put("setLanConfigOnBlePeripheral", SetLanConfigOnBlePeripheralCall.class);
        put("bleLockAction", BleLockActionCall.class);
        put("mokoPlugControl", MokoPlugControlCall.class);
        put("assembleViansLock", AssembleViansLockCall.class);
        put("isGooglePayAvailable", GooglePayAvailableCall.class);
        put("requestGooglePayPayment", GooglePayPaymentCall.class);
        put("otaSendCommand", OtaSendCommandCall.class);
        put("showUnityModel", ShowUnityModelCall.class);
    }

    private ChaynsCalls() {
    }

    private static void put(String name, Class<? extends BaseChaynsCall> callClass) {
        CALLS.put(name, callClass);
    }

    /**
     * The call a request names, filled from its JSON (no JSON: no fields); null for an unknown
     * name. Malformed JSON throws Gson's JsonParseException.
     */
    public static BaseChaynsCall parse(String name, String json) {
        Class<? extends BaseChaynsCall> callClass = name == null ? null : CALLS.get(name);
        if (callClass == null) {
            return null;
        }
        BaseChaynsCall call = GSON.fromJson(json == null || json.trim().isEmpty() ? "{}" : json, callClass);
        if (call == null) {
            throw new JsonParseException("no call object");
        }
        return call;
    }
}
