package com.Renrivo.android.chayns.calls.factories;

import androidx.annotation.Nullable;

import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall;
import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall;
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall;
import com.Renrivo.android.chayns.calls.action.general.PlayPromotionCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.ScanDocumentCall;
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall;
import com.Renrivo.android.chayns.calls.action.general.SetCurrentPromotionSettingsCall;
import com.Renrivo.android.chayns.calls.action.general.ShowToast;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.Intercom;

import java.util.ArrayList;

/** The UI web calls: what the page asks of the screen it is shown in. */
public interface UIFactory {
    void setCurrentPromotionSettings(String backgroundColor, SetCurrentPromotionSettingsCall.PromotionAnimation animation,
                                     ArrayList<SetCurrentPromotionSettingsCall.PromotionItem> promotions, @Nullable Boolean forceDownload,
                                     Callback<SetCurrentPromotionSettingsCall.PromotionRetValue> callback);

    void setDisplayBrightness(@Nullable Integer brightness);

    void onBackButtonPressed();

    void disableSwipeBackGesture(Callback<Void> callback, boolean enabled);

    void setKeepScreenOn(boolean keepScreenOn);

    void showAppInfo();

    void geoLocationRequest(boolean showAppInfo, boolean requestPermission, Callback<Boolean> callback);

    void storageRequest(boolean showAppInfo, Callback<Integer> callback);

    void registerSetAdminSwitch(Callback<Integer> callback);

    void requestPermission(RequestPermissionCall.PERMISSIONS permission, Callback<Boolean> callback);

    void isPermissionGranted(IsPermissionGrantedCall.PERMISSIONS permission, Callback<IsPermissionGrantedCall.IsPermissionGrantedCallResponse> callback);

    void startInternalActivity(int activityNo);

    void authProvidersLogin(AuthProvidersLoginCall.AuthProvider provider);

    void startScreenBlinker(boolean enabled, ArrayList<Integer> pattern, int count, String color, Callback<Object> callback);

    void setSettingsRadio(int fadeDurationMs, int fadeType, int fadeRateMs, String streamUrl, float volume, int reconnectTimeMs, int timeoutMs);

    void getRadioInfo(Callback<GetRadioInfoCall.GetRadioInfoRetValue> callback);

    void showTutorial(Long scannerBounceInterval, Boolean showNoSitesView);

    void orientationListener(int interval, boolean ongoing, Callback<OrientationListenerCall.OrientationInfo> callback);

    void showCaptionButton(String name, Callback<Void> callback);

    void hideCaptionButton();

    void setBottomTapps(ArrayList<Tapp> tapps, int selectedTapId, SetBottomTappsCall.IconStyle iconStyle);

    void openSettingsActivity(Callback<Boolean> callback);

    void openCommunicationActivity(String viewId, String url, boolean replace, Intercom.IntercomHeader header, boolean shadowVisibleOnScroll,
                                   String onViewChange, String onBackClick, Callback<String> callback, Object customContent);

    void showToast(String title, String description, String linkText, String icon, ShowToast.ToastTypes type, boolean showDurationBar,
                   boolean showCloseIcon, boolean permanent, boolean show, long duration, String callback, String onCloseCallback);

    void showInteractionIndicator(int duration, int delay, boolean resetOnInteraction, String foregroundColor, String backgroundColor,
                                  Callback<Void> callback);

    void hideInteractionIndicator();

    void scanDocument(boolean uploadToPrivateChaynsSpace, ScanDocumentCall.DirectExport directExport, Callback<String> callback);

    void enableOfflineSnackbar(boolean enabled);

    void playPromotion(String id, boolean prepare, boolean loop, boolean isVideo, Callback<PlayPromotionCall.PlayPromotionRetValue> callback);

    void removeOldPromotion(Callback<Void> callback);

    void forceRerenderWebview();

    boolean isPTREnabled();

    void registerRefreshRequest(Callback<Void> callback);

    void unregisterBackButtonClick();

    void registerBackButtonClick(Callback<Void> callback);

    void enablePTR(boolean enabled);

    void showWaitCursor(boolean show, Long timeout, String text, Integer progress, String progressText, long disappearTimeout);

    void setScreenOrientation(int orientation);

    int getScreenOrientation();

    int getSavedScreenOrientation();

    void saveScreenOrientation(int orientation);

    void toggleTitleImage(boolean show);

    void showFABButton(String text, int textSize, String icon, String color, String colorText, UpdateFloatingActionButtonCall.Progress progress,
                       UpdateFloatingActionButtonCall.FAB_POSITION position, int animationTimeout, Callback<Void> callback, String badge);

    void hideFABButton();
}
