/*
 * Receives Amazon Device Messaging callbacks and turns each incoming push into an Android
 * notification. onMessage reads the JSON payload from the intent extras and compares an MD5 of the
 * extras against the one ADM sent; a mismatch is only logged. It then hands the payload to a
 * background task. handlePayload parses the payload with Gson, drops repeated uids, updates the
 * launcher badge, posts an OnPushArrivedEvent, stores the message in C2DMMessageManager and calls
 * showNotification. showNotification picks sound and vibration, builds icons, styles, action
 * buttons and pending intents, and posts the result. Registration callbacks keep the registration
 * id in preferences, and static helpers share one lazily created ADM instance.
 */
package com.Renrivo.android.slitte.amazon;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.c2dm.ClearNotificationCounterBroadcastReceiver;
import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushCategoryButton;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.calls.data.push.JsonPushAModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushAPSModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushTp1Model;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.BadgeUtils;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.events.OnPushArrivedEvent;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.UserManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.service.PushProcessorService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.amazon.device.messaging.development.ADMManifest;
import com.google.gson.Gson;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Instance fields (gson, uidList, notificationManager) belong to one handler instance, while adm
 * and m_sdcDataService are static and shared by all instances and by the static helpers below.
 */
public class AmazonMessageJobBase extends ADMMessageHandlerJobBase {

    private static final String TAG = "AmazonMessageJobBase";

    /**
     * Used both to parse incoming payloads and to serialize the push model into the "jsonPush"
     * intent extras and the OnPushArrivedEvent.
     */
    private Gson gson;
    /**
     * Uids of pushes this instance has already handled; handlePayload returns early when a uid
     * appears a second time. Entries are only added here, so detection covers this instance's
     * lifetime.
     */
    private ArrayList<String> uidList;

    /**
     * Shared ADM client, built from the application context by whichever of the constructor or
     * getAdm runs first.
     */
    private static ADM adm = null;
    /**
     * Assigned in onMessage and dereferenced in showNotification, so showNotification needs
     * onMessage to have run on the same instance first; otherwise notificationManager is null and
     * the call throws.
     */
    private NotificationManager notificationManager;

    /**
     * Created on the first registration-id change and reused afterwards to upload the device
     * token.
     */
    private static SlitteDataConnector m_sdcDataService;

    /**
     * Key under which the typed reply is stored in the RemoteInput results of the direct-reply
     * action built in showNotification.
     */
    public static final String DIRECT_REPLY_KEY = "DIRECT_REPLY_KEY";
    /**
     * Group for all notifications when the app is not the chayns app; the same builder later
     * becomes the group summary.
     */
    private static final String NOTIFICATION_GROUP_KEY = "chayns\u00aeNotification";
    /** Each PendingIntent gets its own request code, so none takes over another one's extras. */
    private static final AtomicInteger REQUEST_CODES = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Each instance gets its own Gson and an empty uid list, so duplicate detection does not carry
     * over between instances; the ADM client is created only if no earlier instance or getAdm call
     * made it.
     */
    public AmazonMessageJobBase() {
        Log.d("MA-TEST", "AmazonMessageJobBase");
        if (adm == null) {
            adm = new ADM(SlitteApp.Companion.getAppContext());
        }
        gson = new Gson();
        uidList = new ArrayList<>();
    }

    /**
     * Extra key names come from string resources, so they must match the keys the server puts into
     * the ADM data map. The checksum is checked first, and the payload is then handed to
     * TaskExecutor.executeAsynchronous. This matters because handlePayload can download images
     * over HTTP.
     */
    @Override
    protected void onMessage(final Context context, final Intent intent) {

        Log.i(TAG, "AmazonMessageJobBase:onMessage");

        // Must be set before handlePayload reaches showNotification, which uses this field to
        // create channels and post notifications.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Read the intent extras

        final String msgKey = context.getString(R.string.json_data_msg_key);
        final String timeKey = context.getString(R.string.json_data_time_key);
        final String messageAction = context.getString(R.string.intent_msg_action);

        // Intent.getExtras returns null when the intent carries no extras; the next steps call
        // methods on extras and require it to be non-null.
        final Bundle extras = intent.getExtras();

        // Verify the integrity of the message you received

        verifyMD5Checksum(context, extras);

        // Get a unique message ID from the intent extras
        final String payload = extras.getString(msgKey);
        final String messageId = extras.getString(timeKey);

        // A missing payload ends handling with a warning; no notification or event is produced.
        if (payload == null) {
            Log.w(TAG, "AmazonMessageJobBase:onMessage Unable to extract message data." +
                    "Make sure that msgKey and timeKey values match data elements of your JSON message");
        } else {

            // The payload is processed asynchronously

            TaskExecutor.executeAsynchronous(() -> {
                // Runs off the ADM callback; exceptions inside handlePayload are caught and logged
                // there.
                handlePayload(context, payload);
            });
        }
    }

    /**
     * Verifies the MD5 checksum sent by Amazon Device Messaging. If
     * verification fails a warning is logged.
     *
     * @param context the application context.
     * @param extras  Bundle containing message data.
     */
    private void verifyMD5Checksum(final Context context, final Bundle extras) {
        // Builds a map of every extra except ADM's own digest and the consolidation key, computes
        // the app-side digest with AmazonMD5ChecksumCalculator, and compares both digests after
        // trimming whitespace.
        final String consolidationKey
                = context.getString(R.string.json_data_consolidation_key);

        // Remove Amazon specific message

        final Map<String, String> dataMap = new HashMap<String, String>();
        final Set<String> keySet = extras.keySet();

        final Iterator<String> keys = keySet.iterator();
        while (keys.hasNext()) {
            final String key = keys.next();
            if (key.equals("adm_message_md5")
                    || key.equals(consolidationKey)) {
                //ignore the message md5 sent by ADM and the internal consolidationKey
            } else {
                // Bundle.getString yields null for a value that is not a String, so non-string
                // extras enter the map with a null value.
                final String value = extras.getString(key);
                dataMap.put(key, value);
            }
        }

        // Now calculate the md5 checksum for the dataMap ourselves to
        // compare it
        // with the Amazon md5 checksum.

        final String appCalculatedMD5 = AmazonMD5ChecksumCalculator.calculateChecksum(dataMap);

        Log.i(TAG, "AmazonMessageJobBase:onMessage App md5: " + appCalculatedMD5);

        final String admCalculatedMD5 = extras
                .getString("adm_message_md5");

        Log.i(TAG, "AmazonMessageJobBase:onMessage ADM md5: " + admCalculatedMD5);

        // Requires adm_message_md5 to be present: if it is missing, trim() throws
        // NullPointerException and onMessage stops before the payload is read.
        if (!admCalculatedMD5.trim().equals(appCalculatedMD5.trim())) {
            Log.w(TAG, "AmazonMessageJobBase:onMessage MD5 checksum verification failure. Message received with errors");
        }
    }

    @Override
    protected void onRegistrationError(final Context context, final String error) {
        // Only logs; this handler does not retry registration.
        Log.e(TAG, "AmazonMessageJobBase:onRegistrationError " + error);
        Log.d("MA-TEST", "onRegistrationError: "+ error);
    }

    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        // Stores and uploads the id only when it is non-empty and differs from the stored one. For
        // example, a stored "A" with a new "A" does nothing, while a new "B" is saved and
        // saveDeviceToken runs in the background.
        Log.i(TAG, "AmazonMessageJobBase:onRegistered");

        Log.d("MA-TEST", "onRegistered");

        final String preference = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_AMAZON_REGISTRATION_ID", null);
        if (!TextUtils.isEmpty(registrationId)) {
            if (preference == null || !preference.equals(registrationId)) {
                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREFERENCES_AMAZON_REGISTRATION_ID", registrationId);

                if (m_sdcDataService == null) {
                    m_sdcDataService = new SlitteDataConnector();
                }

                // The upload runs asynchronously, after the preference has been written, so
                // saveDeviceToken can read the new id.
                TaskExecutor.executeAsynchronous(() -> m_sdcDataService.saveDeviceToken());
            }
        }
    }

    @Override
    protected void onUnregistered(final Context context, final String registrationId) {

        Log.i(TAG, "AmazonMessageJobBase:onUnregistered");

        // Only the local preference is cleared; no server call is made here.
        deleteAmazonRegistrationId();
    }


    /**
     * @return string amazon push id
     */
    public static String getRegistrationId() {

        // Returns null when the app context is missing, when both sources yield nothing, or when
        // any exception is thrown.
        String registrationId = null;

        try {

            if (SlitteApp.Companion.getAppContext() != null) {

                registrationId =
                        Preferences.getPreference(
                                SlitteApp.Companion.getAppContext(),
                                "PREFERENCES_AMAZON_REGISTRATION_ID",
                                null);
                // Falls back to the id ADM itself holds when the preference is empty; this
                // fallback value is not written back to preferences.
                if (registrationId == null && getAdm() != null) {
                    registrationId = getAdm().getRegistrationId();
                }
            } else {

                Log.e(TAG, "Missing AppContext");
            }

        } catch (Exception e) {
            Log.w(TAG, e, "Failed to get Amazon Registration ID");
        }
        return registrationId;
    }

    /**
     * Removes the stored Amazon registration id
     */
    public static void deleteAmazonRegistrationId() {

        try {
            if (SlitteApp.Companion.getAppContext() != null) {

                // Writing null makes a later getRegistrationId call fall back to ADM's own
                // registration id.
                Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                        "PREFERENCES_AMAZON_REGISTRATION_ID", null);
            } else {

                Log.e(TAG, "Missing AppContext");
            }
        } catch (Exception e) {
            Log.e(TAG, e,
                    "delete token failed, ");
        }
    }

    public static void startAdmRegister() {
        // Goes through getAdm so the ADM client exists first; the outcome arrives later through
        // onRegistered or onRegistrationError.
        getAdm().startRegister();
    }

    public static ADM getAdm() {
        // Lazily built from the application context on first use and then reused for every later
        // call.
        if (adm == null) {

            adm = new ADM(SlitteApp.Companion.getAppContext());
        }

        return adm;
    }

    /**
     * Communicate to developer about the permissions to copy in the
     * AndroidManifest.xml file
     */
    public static void checkManifest() {

        // Checks at runtime that the manifest declares what ADM needs.
        ADMManifest.checkManifestAuthoredProperly(SlitteApp.Companion.getAppContext());
    }


    /**
     * Process push message
     *
     * @param strPayload pay load json String
     */
    @SuppressLint("NewApi")
    protected void handlePayload(final Context mContext, final String strPayload) {

        // Parses the payload, updates the badge, posts the arrival event, and then decides from
        // the "t" field whether and how to show a notification.
        Log.v(TAG, "PayLoad", new LogData().add("strPayload", strPayload));

        // Any exception in the steps below, including those thrown inside showNotification, is
        // logged, and the remaining steps are skipped.
        try {

            JsonPushKeyModel jsonPushKeyModel = gson.fromJson(strPayload, JsonPushKeyModel.class);

            // Gson returns null for empty input, so an empty payload ends handling here.
            if (jsonPushKeyModel == null) {

                return;
            }

            // Must run before showNotification, which uses getPushId as the notification id and as
            // the request code of the delete intent.
            jsonPushKeyModel.setPushId();

            JsonPushTp1Model jsonTp1Model = jsonPushKeyModel.getTp1();
            if (jsonTp1Model != null) {

                // Only pushes with a non-empty uid are deduplicated; a push without a uid is
                // always processed.
                if (jsonTp1Model.getUid() != null && jsonTp1Model.getUid().length() > 0) {

                    String strUid = jsonTp1Model.getUid();

                    // checks if a push msg was already received recently
                    if (uidList.contains(strUid)) {
                        return;
                    } else {
                        uidList.add(strUid);
                    }
                }
            }

            JsonPushAPSModel jsonApsModel = jsonPushKeyModel.getAps();
            final Context appContext = SlitteApp.Companion.getAppContext();
            if (jsonApsModel != null) {

                // A badge of -1 or lower leaves the launcher badge alone, 0 clears it and a
                // positive value sets it. For example, badge 3 sets 3 on the launcher icon.
                if (jsonApsModel.getBadge() > -1) {

                    if (jsonApsModel.getBadge() > 0) {
                        BadgeUtils.setBadge(appContext, jsonApsModel.getBadge());
                    } else {

                        BadgeUtils.clearBadge(appContext);
                    }
                    // While the app is in the foreground and the user's known badge count differs
                    // from the pushed one, a Suffixes data request is started; failures are only
                    // printed.
                    if (SlitteApp.Companion.isAppForeground() && UserManager.getINSTANCE().getBadgeCount() != jsonApsModel.getBadge()) {
                        try {
                            final Intent dataIntent = SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes, 0);
                            appContext.startService(dataIntent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Pushes with a tapp id send a JsonPushEventModel that pairs the push with its
            // category, resolved from aps (null category when aps is missing). All other pushes
            // send the raw payload string.
            if (jsonTp1Model != null && !TextUtils.isEmpty(jsonTp1Model.getTappId())) {

                String category = jsonApsModel != null ? jsonApsModel.getCategory() : null;

                JsonPushCategory pushCategory = SettingsManager.getINSTANCE(mContext).getJsonPushCategory(category);
                JsonPushEventModel jsonPushEventModel = new JsonPushEventModel();
                jsonPushEventModel.setPush(jsonPushKeyModel);
                jsonPushEventModel.setCategory(pushCategory);
                try {

                    EventBus.getInstance().post(new OnPushArrivedEvent(gson.toJson(jsonPushEventModel)));
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            } else {

                try {

                    EventBus.getInstance().post(new OnPushArrivedEvent(strPayload));
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }

            // -1 means no location id; showNotification then leaves out the "id" extra.
            long locId = -1;

            // "t" has the form "kind;value". For example, "ShowTapp;Foo" sets tappName to "Foo",
            // while "5;1234" gives kind "5" with locId 1234. A "testpush" returns here after the
            // badge and event steps have already run.
            String pushType = jsonPushKeyModel.getT();

            String[] splits = null;
            String tappName = null;

            if (pushType != null) {
                if (pushType.equalsIgnoreCase("testpush")) {
                    return;
                }

                splits = pushType.split(";");
            }

            // A push without "t", or one of kind "PaymentNotification", stops here with no
            // notification.
            if (splits == null || splits[0] == null || splits[0].equals("PaymentNotification")) {
                return;
            } else {
                if (splits.length >= 2) {
                    if (splits[0].equalsIgnoreCase("ShowTapp")) {
                        tappName = splits[1];
                    } else {
                        try {

                            // A non-numeric second part is printed and leaves locId at -1.
                            locId = Long.parseLong(splits[1]);
                        } catch (final NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Both branches store the push and show it; kind "1" always passes false for the
            // foreground flag, so it never gets the raised priority.
            if (!splits[0].equals("1")) {
                // Pushes of type IntercomNoti are not stored. Others get the current stored count
                // as their index before being added. For example, with 3 stored messages the new
                // one gets index 3.
                if (!pushType.equals("IntercomNoti")) {
                    jsonPushKeyModel.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
                    C2DMMessageManager.getInstance().addPushMessages(jsonPushKeyModel);
                }
                showNotification(mContext, jsonPushKeyModel, splits[0], locId, tappName, SlitteApp.Companion.isAppForeground(), true);
            } else {

                String tapType = splits[0];
                if (jsonPushKeyModel.getT() != null) {
                    if (!jsonPushKeyModel.getT().equals("IntercomNoti")) {
                        jsonPushKeyModel.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
                        C2DMMessageManager.getInstance().addPushMessages(jsonPushKeyModel);
                    }
                }
                showNotification(mContext, jsonPushKeyModel, tapType, locId, tappName, false, true);
            }
        } catch (Exception e) {
            Log.e(TAG, e, e.getMessage());
        }
    }

    /**
     * Chooses sound and vibration from push settings, builds the notification with icon, style and
     * actions, and posts it under the push id. Outside the chayns app it also refreshes a group
     * summary. It may download images synchronously, so it must run off the main thread.
     */
    @SuppressLint("NewApi")
    public void showNotification(Context context, JsonPushKeyModel jsonPushKeyModel, String pushType, long locId, String tappName, boolean isAppForeGrounded, boolean soundAndVibration) {

        Log.v(TAG, "showNotification");

        // getAps must be non-null; a push without aps throws here, and the exception is caught in
        // handlePayload.
        String text = jsonPushKeyModel.getAps().getAlert();
        String title = jsonPushKeyModel.getTitle();

        // The tap intent for PushProcessorService carries the text, kind, tapp name and the whole
        // push as JSON.
        Intent intent = new Intent(context, PushProcessorService.class);
        intent.putExtra("text", text);
        intent.putExtra("type", pushType);
        intent.putExtra("tappname", tappName);
        intent.putExtra("jsonPush", gson.toJson(jsonPushKeyModel));

        if (locId != -1) {
            intent.putExtra("id", locId);
        }

        boolean sound = false;
        boolean vibration = false;

        int lightColor = ColorManager.getINSTANCE().getColor(1.0f);

        // Kind "1", kinds containing "rss-Tapp" and tapp names containing "91958" use push setting
        // 1. Tapp names containing "251441" or "58585" require login and use setting 2. Other
        // named tapps get sound and vibration, and pushes without a tapp name get neither. A
        // setting with display off suppresses the notification, and a missing setting means
        // silent.
        if (pushType.equals("1") || pushType.contains("rss-Tapp") ||
                (tappName != null && tappName.contains("91958"))) {

            PushSetting pushSetting = SettingsManager.getINSTANCE(context).getPushSetting(1);
            if (pushSetting == null) {
                sound = false;
                vibration = false;
            } else {
                if (pushSetting.isDisplay() == false) {
                    return;
                } else {
                    sound = pushSetting.isSound();
                    if (pushSetting.isVibration()) {
                        vibration = true;
                    } else {
                        vibration = false;
                    }
                }
            }
        } else {
            if (tappName != null) {
                if (tappName.contains("251441") ||
                        tappName.contains("58585")) {

                    if (!LoginManager.Companion.getInstance().isLoggedIn()) {
                        return;
                    }

                    PushSetting pushSetting = SettingsManager.getINSTANCE(context).getPushSetting(2);
                    if (pushSetting == null) {
                        sound = false;
                        vibration = false;
                    } else {
                        if (pushSetting.isDisplay() == false) {
                            return;
                        } else {
                            sound = pushSetting.isSound();
                            if (pushSetting.isVibration()) {
                                vibration = true;
                            } else {
                                vibration = false;
                            }
                        }
                    }
                } else {
                    sound = true;
                    vibration = true;
                }
            } else {
                // sound is already false here, so unnamed pushes are fully silent.
                vibration = false;
            }
        }

        NotificationCompat.Builder notBuilder;

        // On Android O and later, pushes with sound use the default-importance channel and silent
        // ones use the low-importance channel. Settings of a channel that already exists stay as
        // first created, so a vibration pattern set here only takes effect the first time that
        // channel is created.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID1 = "channel_id1";
            NotificationChannel mainChannel = new NotificationChannel(CHANNEL_ID1, "Main Channel", NotificationManager.IMPORTANCE_DEFAULT);
            String CHANNEL_ID2 = "channel_id2";
            NotificationChannel lowChannel = new NotificationChannel(CHANNEL_ID2, "Low Channel", NotificationManager.IMPORTANCE_LOW);

            if (sound) {
                if (vibration) {
                    mainChannel.enableVibration(true);
                    mainChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                }

                notBuilder = new NotificationCompat.Builder(context, CHANNEL_ID1);

                notificationManager.createNotificationChannel(mainChannel);
            } else {
                if (vibration) {
                    lowChannel.enableVibration(true);
                    lowChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                }

                notBuilder = new NotificationCompat.Builder(context, CHANNEL_ID2);

                notificationManager.createNotificationChannel(lowChannel);
            }
        } else {
            String CHANNEL_ID1 = "channel_id1";
            // Before Android O the channel id is ignored by the platform.
            notBuilder = new NotificationCompat.Builder(context, CHANNEL_ID1);
        }

        JsonPushTp1Model jsonPushTp1Model = jsonPushKeyModel.getTp1();

        // The icontransparence resource chooses between the two small icons; without an app
        // context the push_chayns icon is used.
        if (SlitteApp.Companion.getAppContext() != null &&
                SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1) {

            notBuilder.setSmallIcon(R.drawable.push);
        } else {

            notBuilder.setSmallIcon(R.drawable.push_chayns);
        }


        String pictureUrl = null;

        JsonPushTp1Model.JsonPushTp1Icon jsonPushTp1Icon = null;
        if (jsonPushTp1Model != null) {

            jsonPushTp1Icon = jsonPushTp1Model.getImage();
            pictureUrl = (jsonPushTp1Icon != null) ? jsonPushTp1Icon.getUrl() : null;
        }

        // An image URL in tp1 means a download is tried. If it fails, the code falls back to the
        // location's icon from MyChaynsPushManager. When there is no location id, it uses the
        // bundled 96x96 icon instead.
        if (pictureUrl != null && pictureUrl.length() > 0) {

            Bitmap largeIcon = getBitmapFromURL(pictureUrl);
            // jsonPushTp1Icon is non-null here because pictureUrl is only set from it; image type
            // 1 is cropped to a circle.
            if (largeIcon != null && jsonPushTp1Icon.getType() == 1) {

                largeIcon = getCircularBitmap(largeIcon);
            }

            if (largeIcon == null) {
                if (jsonPushTp1Model != null && jsonPushTp1Model.getLocationId() != null) {

                    // Integer.parseInt throws for a non-numeric location id; handlePayload catches
                    // that, so no notification is shown.
                    MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(jsonPushTp1Model.getLocationId()));
                    if (myChaynsPushData != null) {

                        final Bitmap icon = getBitmapFromURL(myChaynsPushData.getIconUrl());

                        notBuilder.setLargeIcon(icon);
                        notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                    }
                } else {
                    if (SlitteApp.Companion.getAppContext() != null) {
                        Bitmap icon = BitmapFactory.decodeResource(SlitteApp.Companion.getAppContext().getResources(),
                                R.drawable.icon_96x96);
                        notBuilder.setLargeIcon(icon);
                    }
                }
            } else {

                notBuilder.setLargeIcon(largeIcon);

                Bitmap iconBitmap = null;
                // Text threshold for the picture style: 60 characters, or 50 once location push
                // data is found.
                int textcount = 60;

                if (jsonPushTp1Model != null && jsonPushTp1Model.getLocationId() != null) {

                    MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(jsonPushTp1Model.getLocationId()));

                    if (myChaynsPushData != null) {

                        textcount = 50;
                        iconBitmap = getBitmapFromURL(myChaynsPushData.getIconUrl());
                        // With location data, the location icon replaces the downloaded picture as
                        // the large icon, and the picture is then only shown in the expanded
                        // big-picture style.
                        notBuilder.setLargeIcon(iconBitmap);
                    }
                }

                // Type 0 text shorter than the threshold shows the picture expanded; longer text
                // uses the big-text style. For example, 55 characters give the picture when there
                // is no location data (threshold 60), but big text with location data (threshold
                // 50).
                if (jsonPushTp1Icon.getType() == 0) {
                    if (text.length() < textcount) {

                        notBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon).bigLargeIcon(iconBitmap));
                    } else {

                        notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                    }
                } else {

                    // wenn kleines Bild
                    notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                }
            }

        } else {

            // No picture URL: the location icon is used when location data exists, otherwise the
            // bundled icon; the text is always expanded as big text, except when there is no app
            // context.
            if (jsonPushTp1Model != null && jsonPushTp1Model.getLocationId() != null) {

                MyChaynsPushData myChaynsPushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(jsonPushTp1Model.getLocationId()));
                if (myChaynsPushData != null) {
                    final Bitmap icon = getBitmapFromURL(myChaynsPushData.getIconUrl());

                    notBuilder.setLargeIcon(icon);
                    notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                } else {

                    notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                }
            } else {
                if (SlitteApp.Companion.getAppContext() != null) {
                    Bitmap icon = BitmapFactory.decodeResource(SlitteApp.Companion.getAppContext().getResources(),
                            R.drawable.icon_96x96);

                    notBuilder.setLargeIcon(icon);
                    notBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                }
            }
        }

        notBuilder.setColor(ColorManager.getINSTANCE().getColor(1.0f));
        notBuilder.setTicker(text);
        if (title != null) {
            notBuilder.setContentTitle(title);
        }
        notBuilder.setContentText(text);
        // LED blinks in lightColor, 500 ms on and 5000 ms off.
        notBuilder.setLights(lightColor, 500, 5000);

        if (isAppForeGrounded) {
            // Priority 1 is PRIORITY_HIGH, applied only to foreground pushes that are not of kind
            // "1".
            notBuilder.setPriority(1);
        }

        Time time = new Time();
        time.setToNow();
        // Sets the displayed timestamp to the current time in milliseconds.
        notBuilder.setWhen(time.toMillis(true));

        // Both callers pass true. The pattern {0, 100} means no delay, then 100 ms of vibration;
        // an explicit null sound keeps silent pushes quiet on older versions.
        if (soundAndVibration) {
            if (vibration) {
                notBuilder.setVibrate(new long[]{0, 100});
            }

            if (sound) {
                setSound(context, jsonPushKeyModel, notBuilder);
            } else {
                notBuilder.setSound(null);
            }
        }

        // Intercom pushes stop here without being posted, so they only produce the event from
        // handlePayload.
        if (pushType.equalsIgnoreCase("IntercomNoti")) {

            return;
        }

        if (jsonPushTp1Model != null) {

            String tapp = jsonPushTp1Model.getTappId();
            if (!TextUtils.isEmpty(tapp)) {

                intent.putExtra("tappId", tapp);
            }

            // Action buttons are added only when tp1 lists actions and aps names a non-empty
            // category. The first action with button id -1 gives the tap intent's actionType.
            if (jsonPushTp1Model.getActions() != null && jsonPushKeyModel.getAps() != null &&
                    !TextUtils.isEmpty(jsonPushKeyModel.getAps().getCategory())) {

                for (JsonPushAModel action : jsonPushTp1Model.getActions()) {
                    if (action.getButtonId() == -1) {
                        intent.putExtra("actionType", action.getActionType());
                        break;
                    }
                }

                String category = jsonPushKeyModel.getAps().getCategory();

                PushCategory pushCategory = SettingsManager.getINSTANCE(context).getPushCategory(category);
                if (pushCategory != null && pushCategory.getButtons() != null) {
                    // A category with a text-input label on Android N and later gets one
                    // direct-reply action. It is bound to the first category button, and its
                    // action type is taken from the matching tp1 action, or -1 when none matches.
                    if (!TextUtils.isEmpty(pushCategory.getTextInput()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String replyLabel = pushCategory.getTextInput();

                        RemoteInput remoteInput = new RemoteInput.Builder(DIRECT_REPLY_KEY)
                                .setLabel(replyLabel)
                                .build();

                        // An empty button list throws IndexOutOfBoundsException here;
                        // handlePayload catches it, so nothing is shown.
                        int buttonId = pushCategory.getButtons().get(0).getId();
                        int actionType = -1;

                        for (JsonPushAModel cateButton : jsonPushTp1Model.getActions()) {
                            if (cateButton.getButtonId() == buttonId) {
                                actionType = cateButton.getActionType();
                                break;
                            }
                        }

                        Intent intent1 = new Intent(context, PushProcessorService.class);
                        intent1.putExtra("text", text);
                        intent1.putExtra("type", pushType);
                        intent1.putExtra("tappname", tappName);
                        intent1.putExtra("buttonId", buttonId);
                        intent1.putExtra("actionType", actionType);
                        intent1.putExtra("jsonPush", gson.toJson(jsonPushKeyModel));

                        // FLAG_MUTABLE is required because the system adds the RemoteInput reply
                        // to this intent when it fires.
                        PendingIntent pendingIntent1 =
                                PendingIntent.getService(context, REQUEST_CODES.incrementAndGet(), intent1, PendingIntent.FLAG_MUTABLE);

                        NotificationCompat.Action action =
                                new NotificationCompat.Action.Builder(-1, replyLabel, pendingIntent1)
                                        .addRemoteInput(remoteInput)
                                        .build();
                        notBuilder.addAction(action);
                    } else {
                        // Otherwise each category button becomes one action, titled from the
                        // category and tied to the matching tp1 action type, or -1.
                        for (PushCategoryButton cateButton : pushCategory.getButtons()) {
                            int buttonId = cateButton.getId();
                            int actionType = -1;

                            for (JsonPushAModel cateButton1 : jsonPushTp1Model.getActions()) {
                                if (cateButton1.getButtonId() == buttonId) {
                                    actionType = cateButton1.getActionType();
                                    break;
                                }
                            }

                            Intent intent1 = new Intent(context, PushProcessorService.class);
                            intent1.putExtra("text", text);
                            intent1.putExtra("type", pushType);
                            intent1.putExtra("tappname", tappName);
                            intent1.putExtra("buttonId", buttonId);
                            intent1.putExtra("actionType", actionType);
                            intent1.putExtra("jsonPush", gson.toJson(jsonPushKeyModel));

                            PendingIntent pendingIntent1 =
                                    PendingIntent.getService(context, REQUEST_CODES.incrementAndGet(), intent1, PendingIntent.FLAG_IMMUTABLE);

                            NotificationCompat.Action action =
                                    new NotificationCompat.Action.Builder(-1, cateButton.getTitle(), pendingIntent1)
                                            .build();
                            notBuilder.addAction(action);
                        }
                    }
                }
            }
        }

        // Creates parent PendingIntent
        PendingIntent pendingIntent =
                PendingIntent.getService(context, REQUEST_CODES.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE);

        // The delete broadcast carries the push id. It uses the push id as request code together
        // with FLAG_UPDATE_CURRENT, so a repeated push id updates the extras of the earlier
        // pending intent.
        Intent delintent = new Intent(context, ClearNotificationCounterBroadcastReceiver.class);
        delintent.putExtra("INTENT_EXTRA_NOTIFICATION_ID", jsonPushKeyModel.getPushId());

        PendingIntent servicPendingIntent =
                PendingIntent.getBroadcast(context, jsonPushKeyModel.getPushId(), delintent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        notBuilder.setDeleteIntent(servicPendingIntent);
        notBuilder.setContentIntent(pendingIntent);
        // Tapping fires the PushProcessorService intent and removes the notification.
        notBuilder.setAutoCancel(true);

        // Outside the chayns app, every push joins one fixed group that gets a summary below. In
        // the chayns app, pushes are grouped by location id, and pushes without one stay
        // ungrouped.
        if (!SlitteApp.Companion.isChaynsApp()) {
            notBuilder.setGroup(NOTIFICATION_GROUP_KEY);
        } else if (jsonPushTp1Model != null && jsonPushTp1Model.getLocationId() != null) {
            notBuilder.setGroup(jsonPushTp1Model.getLocationId());
        }

        Notification notification = notBuilder.build();

        // Posting under the push id replaces any shown notification with the same id; the shared
        // notification counter is then incremented.
        notificationManager.notify(jsonPushKeyModel.getPushId(), notification);
        C2DMMessageManager.getInstance().addNotificationCounter();

        // Reuses the same builder as a group summary under a fixed id, so each new push replaces
        // that one summary. Its delete intent has request code 0 and no extras, so it differs from
        // the per-push delete intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !SlitteApp.Companion.isChaynsApp()) {

            final Intent intent2 = new Intent(context, ClearNotificationCounterBroadcastReceiver.class);
            final PendingIntent servicPendingIntent2 =
                    PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_IMMUTABLE);

            // Changes made after the first build() affect only the summary, not the notification
            // already posted.
            notBuilder.setDeleteIntent(servicPendingIntent2);

            notBuilder.setGroupSummary(true);
            notificationManager.notify(6515, notBuilder.build());
        }
    }

    /**
     * An empty sound name leaves the builder's sound unset. Known names map case-insensitively to
     * raw resources, and any other name falls back to new_notification. For example, "BOOKING.CAF"
     * selects buchung.
     */
    private void setSound(Context context, JsonPushKeyModel jsonPushKeyModel, NotificationCompat.Builder notBuilder) {

        String strSound = jsonPushKeyModel.getAps().getSound();
        int resId = R.raw.new_notification;

        if (TextUtils.isEmpty(strSound)) {

            Log.v(TAG, "Kein Push Sound!");
            return;
        }

        if (strSound.equalsIgnoreCase("x.caf")) {
            resId = R.raw.tor;
        } else if (strSound.equalsIgnoreCase("y.caf")) {
            resId = R.raw.gegentor;
        } else if (strSound.equalsIgnoreCase("z.caf")) {
            resId = R.raw.pfiff;
        } else if (strSound.equalsIgnoreCase("i.caf") || strSound.equalsIgnoreCase("intercom.caf")) {
            resId = R.raw.intercom;
        } else if (strSound.equalsIgnoreCase("b.caf") || strSound.equalsIgnoreCase("buchung.caf") || strSound.equalsIgnoreCase("booking.caf")) {
            resId = R.raw.buchung;
        }

        // Builds an android.resource URI from the package name and the numeric resource id.
        notBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
    }

    /**
     * Downloads and decodes synchronously on the calling thread. Returns null on any IOException,
     * including MalformedURLException from a null or bad URL, and also when BitmapFactory cannot
     * decode the stream.
     */
    public Bitmap getBitmapFromURL(String strURL) {

        try {
            final URL url = new URL(strURL);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            } finally {
                // Runs after try-with-resources has closed the stream, so the connection is
                // released on both success and failure.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws an opaque circle of diameter min(width, height), then draws the bitmap with SRC_IN so
     * that only pixels inside the circle remain. The bitmap is drawn unscaled from the top-left
     * corner. For example, a 200x100 image gives size 100 and r 50, so its left 100x100 square is
     * kept. With an odd size of 101, integer division makes r 50.0.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());

        final Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final float r = size/2;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(r, r, r, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
