package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.ScreencastCall;
import com.Renrivo.android.chayns.calls.action.general.ScreenshotCall;
import com.Renrivo.android.chayns.calls.action.general.ShowInternalURL;
import com.Renrivo.android.chayns.calls.action.general.ShowPictureCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

/** The UI-action web calls: navigation, views, URLs, shortcuts, screenshots. */
public interface UiActionFactory {
    void selectAlbumById(long id);

    void selectAlbumByName(String name);

    void selectTappById(int id, String params);

    void selectTappByName(String name, String params);

    void selectTappByShowName(String showName, String params);

    void selectTappByPositition(int position, String params);

    void selectBottomTapp(int id, int position, boolean screenOnly);

    void selectTapp(Tapp tapp, String params);

    void showImageViewer(int startIndex, ArrayList<String> urls, ArrayList<ShowPictureCall.PictureItem> items);

    void closeCurrentView(CloseInternalURLCall.CloseInternalURLCallData params, boolean animate);

    void closeCurrentView();

    void removeSubTapp(int tappID);

    void refreshView(int type, boolean clearCache);

    void createOrUpdateSubTapp(com.Renrivo.android.chayns.calls.data.Tapp subTapp);

    void createTappShortcut(String name, String imageUrl);

    void createShortcut(String siteId, Integer tappId, String targetUri, String name, String base64Image);

    void openExternalUrl(String url, boolean inAppBrowser, boolean checkForChaynsSite);

    void openExternalUrl(String siteID, String color, int colorMode, String tappIdUrl, String title, boolean noPushCheck, Boolean login,
                         String param, String customDomain);

    void openInternalURL(String url, String title, boolean exclusiveView, ShowInternalURL.TYPE type, ShowInternalURL.ANIMATION animation,
                         Callback<String> callback, boolean openInApp, boolean chayns, boolean sendAuth);

    void showVideo(String url);

    void vibrate(long[] pattern);

    void showMyChaynsNotificationsDialog(String siteId, String locationId);

    void enableAdminSwitch(boolean enable);

    void changeBottomMenuItemIcon(int tappId, String icon);

    void openPhoneSettings();

    void screenshot(boolean saveInGallery, Callback<ScreenshotCall.Result> callback);

    void screencast(Callback<ScreencastCall.Result> callback, boolean recording, boolean saveInGallery, boolean microphoneEnabled,
                    String uploadUrl, String formParameterName);

    void selectSmartClient(String siteId, String folderId, String mailId, String type);

    void selectSmartClientEntry(String entry);
}
