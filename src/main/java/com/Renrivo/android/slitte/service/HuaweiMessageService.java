/*
 * Receives HMS push messages and push-token updates and turns each message's JSON payload into an
 * Android notification. onMessageReceived hands the payload to handlePayload on a background task.
 * handlePayload drops repeated uids, updates the app badge, posts an OnPushArrivedEvent and splits
 * the "t" field by ';' into a type and an id or tapp name. It then stores the push in
 * C2DMMessageManager and calls showNotification, either at once or, for type "1", through the
 * shared RequestHandler timers. showNotification depends on the notificationManager field that
 * onMessageReceived sets, so a message must arrive before a notification can be posted. onNewToken
 * and getHuaweiToken share one compare-store-upload step for the token preference, and
 * deleteHuaweiToken clears it.
 */
package com.Renrivo.android.slitte.service;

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
import com.Renrivo.android.helpers.StaticMethods;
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
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.gson.Gson;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.HmsMessaging;
import com.huawei.hms.push.RemoteMessage;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Runs as the HMS push service. Per-instance state is the notification manager, the Gson parser
 * and the list of seen uids. The data connector and the timer-based request handler are static, so
 * every instance in the process shares them.
 */
public class HuaweiMessageService extends HmsMessageService
{
    private static final String   TAG                       = "HuaweiMessageService";
    /**
     * Key under which RemoteInput attaches the typed reply text to the reply intent built in
     * showNotification; whatever reads the reply must use the same key.
     */
    public static final String    DIRECT_REPLY_KEY          = "DIRECT_REPLY_KEY";
    /**
     * Group shared by every notification when SlitteApp.Companion.isChaynsApp() is false; the
     * summary notification posted at the end of showNotification joins this same group.
     */
    private static final String   NOTIFICATION_GROUP_KEY    = "chayns®Notification";
    /** Each PendingIntent gets its own request code, so none takes over another one's extras. */
    private static final AtomicInteger REQUEST_CODES = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Assigned only in onMessageReceived and dereferenced in showNotification without a check, so
     * showNotification needs a message to have arrived on this instance first.
     */
    private NotificationManager     notificationManager;
    /**
     * Parses the incoming payload and also serialises the push back into intent extras, so both
     * directions use the same field mapping.
     */
    private        Gson                      gson                    = new Gson();
    /**
     * Created lazily by whichever token path first needs an upload, then reused by both onNewToken
     * and the getHuaweiToken thread.
     */
    private static SlitteDataConnector       m_sdcDataService;
    /**
     * Holds the tp1 uids this instance has already handled. Entries are only ever added, so a
     * duplicate is caught only within the same service instance.
     */
    private        ArrayList<String>         uidList                 = new ArrayList<String>();
    /**
     * One handler for the whole process; each addTask call starts its own timer, so queued type
     * "1" pushes do not wait on each other.
     */
    private static final RequestHandler      m_requestHandlerBackground = new HuaweiMessageService.RequestHandler();


    /******************************************************************************
     * This function is called when an update of the Huawei Push Token is received
     * *****************************************************************************/
    @Override
    public void onNewToken(String token)
    {

        // Lets the HMS base class do its own token handling before this class stores and uploads
        // the token.
        super.onNewToken(token);
        Timber.i("receive token");

        // A token that arrives while nobody is logged in is dropped. It is stored only if it
        // arrives again later or is fetched through getHuaweiToken.
        final LoginManager loginManager = LoginManager.Companion.getInstance();
        if (!loginManager.isLoggedIn())
        {
            return;
        }
        Context            appContext   = SlitteApp.Companion.getAppContext();
        // Uploads only a changed, non-empty token. If "abc" is stored and "abc" arrives, nothing
        // happens; if "abd" arrives, it is stored and uploaded. An empty token never replaces a
        // stored one.
        String curPreferenceToken = Preferences.getPreference(appContext, "PREFERENCES_HUAWEI_TOKEN", null);
        if (!TextUtils.isEmpty(token) && (curPreferenceToken == null || !curPreferenceToken.equals(token)))
        {
            // The preference is written before the upload is queued. saveDeviceToken takes no
            // argument, and the new token is already stored when it runs.
            Preferences.setPreference(appContext, "PREFERENCES_HUAWEI_TOKEN", token);
            if (m_sdcDataService == null)
            {
                m_sdcDataService = new SlitteDataConnector();
            }

            // The upload runs off the HMS callback thread, so network work does not block token
            // delivery.
            TaskExecutor.executeAsynchronous(() -> {m_sdcDataService.saveDeviceToken();});
        }
    }

    /**
     * token error
     *
     * @param e ex
     */
    @Override
    public void onTokenError(Exception e)
    {
        // Only delegates to the base class. A token error is not retried here, and the stored
        // preference is left as it was.
        super.onTokenError(e);
    }

    /******************************************************************************
     * This function is called when a Huawei Push is received
     * *****************************************************************************/
    @Override
    public void onMessageReceived(RemoteMessage messageHuawei)
    {
        // A null message is logged and ignored, so nothing after this point has to check for it.
        if (messageHuawei == null)
        {
            Log.e( TAG, "Received message entity is null!");
            return;
        }

        // Refreshed for each message so that showNotification, which runs later on a background
        // task, has a manager to post through.
        notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE);

        // Dumps every message field through the platform logger, not the app's own logger, so it
        // shows up in logcat.
        android.util.Log.i(TAG, "getCollapseKey: " + messageHuawei.getCollapseKey()
                        + "\n getData: " + messageHuawei.getData()
                        + "\n getFrom: " + messageHuawei.getFrom()
                        + "\n getTo: " + messageHuawei.getTo()
                        + "\n getMessageId: " + messageHuawei.getMessageId()
                        + "\n getSendTime: " + messageHuawei.getSentTime()
                        + "\n getDataMap: " + messageHuawei.getDataOfMap()
                        + "\n getMessageType: " + messageHuawei.getMessageType()
                        + "\n getTtl: " + messageHuawei.getTtl());

        // Only the data string is used; a message without data is logged above and otherwise
        // ignored. Parsing, image downloads and posting happen on a background task, which gets
        // the application context rather than the service.
        if (messageHuawei.getData() != null)
        {
            TaskExecutor.executeAsynchronous(() -> handlePayload( getApplicationContext(), messageHuawei.getData()));
        }
    }

    /**
     * This function returns the phone specific token as a string
     * @param context
     * @return
     */
    public static String getTokenString(Context context)
    {
        // Returns the stored token as it is now. When none is stored it starts an asynchronous
        // fetch and still returns null this time. A later call sees the value once the fetch
        // thread has saved it.
        String token = Preferences.getPreference(context, "PREFERENCES_HUAWEI_TOKEN", null);
        if (token == null)
        {
            getHuaweiToken();
        }
        return token;
    }

    /**
     * Enabling the initialization
     */
    public static void enableInit()
    {
        // Turns on HMS automatic initialisation. Any exception, including a missing context, is
        // printed and swallowed, so callers never see a failure.
        try
        {
            Context appContext   = SlitteApp.Companion.getAppContext();
            if (appContext != null)
            {
                HmsMessaging.getInstance(appContext).setAutoInitEnabled(true);
            }
            else
            {
                Log.w( TAG, "Missing AppContext");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Getting the Huawei Push Token
     */
    public static void getHuaweiToken()
    {
        // Turns push on first; the token is requested only after that task succeeds. There is no
        // login check here, unlike onNewToken.
        Context appContext   = SlitteApp.Companion.getAppContext();
        if (appContext != null)
        {
            HmsMessaging.getInstance(appContext).turnOnPush().addOnCompleteListener(new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(Task<Void> task)
                {
                    if (task.isSuccessful())
                    {
                        Log.d( TAG, "turnOnPush Complete");
                        // getToken blocks while it contacts the service, so it runs on a fresh
                        // thread instead of the completion callback.
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // The app id comes from the AGConnect config entry
                                    // "client/app_id" and is requested under the "HCM" scope;
                                    // deleteHuaweiToken uses the same pair.
                                    String appId = AGConnectServicesConfig.fromContext(SlitteApp.Companion.getAppContext()).getString("client/app_id");
                                    String token = HmsInstanceId.getInstance(SlitteApp.Companion.getAppContext()).getToken(appId, "HCM");
                                    android.util.Log.i(TAG, "get token");

                                    Context appContext   = SlitteApp.Companion.getAppContext();
                                    String curPreferenceToken = Preferences.getPreference(appContext, "PREFERENCES_HUAWEI_TOKEN", null);
                                    // Same rule as onNewToken: store and upload only a non-empty
                                    // token that differs from the stored one. Here the upload runs
                                    // directly on this thread.
                                    if (!TextUtils.isEmpty(token) && (curPreferenceToken == null || !curPreferenceToken.equals(token)))
                                    {
                                        Preferences.setPreference(appContext, "PREFERENCES_HUAWEI_TOKEN", token);
                                        if (m_sdcDataService == null)
                                        {
                                            m_sdcDataService = new SlitteDataConnector();
                                        }
                                        m_sdcDataService.saveDeviceToken();
                                    }
                                }
                                catch (ApiException e)
                                {
                                    android.util.Log.e(TAG, "get token failed, " + e);
                                }
                            }
                        }.start();
                    }
                    else
                    {
                        // Logs the failure message of the turnOnPush task; no token request is
                        // made in this case.
                        Log.e( TAG, "turnOnPush failed: ret=" + task.getException().getMessage());
                    }
                }
            });
        }
        else
        {
            Log.e( TAG, "Missing AppContext");
        }
    }

    /**
     * Deleting the Huawei Push Token
     */
    public static void deleteHuaweiToken()
    {
        // Deletes the token on a background thread, because deleteToken is a blocking call.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    Context appContext   = SlitteApp.Companion.getAppContext();
                    if (appContext != null)
                    {
                        String appId = AGConnectServicesConfig.fromContext(SlitteApp.Companion.getAppContext()).getString("client/app_id");
                        HmsInstanceId.getInstance(SlitteApp.Companion.getAppContext()).deleteToken(appId, "HCM");
                        // The preference is cleared only after deleteToken returns. If deleteToken
                        // throws, the old token stays stored and getTokenString keeps returning
                        // it.
                        Preferences.setPreference(appContext, "PREFERENCES_HUAWEI_TOKEN", null);
                    }
                    else
                    {
                        Log.e( TAG, "Missing AppContext");
                    }
                }
                catch (ApiException e)
                {
                    android.util.Log.e(TAG, "delete token failed, " + e);
                }
            }
        }.start();
    }

    /******************************************************************************
     * This function is called from onMessageReceived when a Huawei Push is received
     * *****************************************************************************/
    protected void handlePayload(Context context, String strPayload)
    {

        Log.v("HuaweiMessageService", "PayLoad", new LogData().add("strPayload", strPayload));

        // Gson returns null for an empty payload, which the next check catches. A payload that is
        // not valid JSON makes fromJson throw, and nothing in this method catches that.
        JsonPushKeyModel jsonPush = gson.fromJson(strPayload, JsonPushKeyModel.class);

        if (jsonPush == null)
        {
            return;
        }

        // Gives the push the id that showNotification later uses as the notification id and as the
        // request code of its delete intent.
        jsonPush.setPushId();

        String uid           = null;
        long   notifi_id     = -1;
        String   tappName = null;

        JsonPushTp1Model jsonPushTP1 = jsonPush.getTp1();

        // skip pushes whose uid was already handled
        if (jsonPushTP1 != null && jsonPushTP1.getUid() != null && jsonPushTP1.getUid().length() > 0)
        {
            uid = jsonPushTP1.getUid();

            // If the same uid arrives twice, the second copy returns here, before badge, event and
            // notification, so it is not shown again.
            if (uidList.contains(uid))
            {
                return;
            }
            else
            {
                uidList.add(uid);
            }
        }

        JsonPushAPSModel jsonPushAps = jsonPush.getAps();

        Context appContext   = SlitteApp.Companion.getAppContext();

        // A badge of -1 or less leaves the badge untouched. A badge of 3 sets the launcher badge
        // to 3, and 0 clears it.
        if (jsonPushAps != null && jsonPushAps.getBadge() > -1)
        {
            if (jsonPushAps.getBadge() > 0)
            {
                BadgeUtils.setBadge(appContext, jsonPushAps.getBadge());
            }
            else
            {
                BadgeUtils.clearBadge(appContext);
            }

            // When the app is open and its cached badge count differs from the pushed one, the
            // Suffixes data is requested again. A failure to start the service is printed and does
            // not stop the notification.
            if (SlitteApp.Companion.isAppForeground())
            {
                UserManager userManager = UserManager.getINSTANCE();
                if (userManager.getBadgeCount() != jsonPushAps.getBadge())
                {
                    try
                    {
                        appContext.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes, 0));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }


        // Pushes with a tapp id reach listeners as JSON that wraps the push with the settings
        // category named by aps.category. All other pushes reach them as the raw payload string.
        if (jsonPushTP1 != null && !TextUtils.isEmpty(jsonPushTP1.getTappId()))
        {

            // The category name may be null, either when aps is missing or when it has no
            // category; the lookup then gets null.
            String jsonPushCat = jsonPushAps != null ? jsonPushAps.getCategory() : null;

            SettingsManager settingsManager = SettingsManager.getINSTANCE(context);

            JsonPushCategory jsonPushCategory = settingsManager.getJsonPushCategory(jsonPushCat);

            JsonPushEventModel jsonPushEvent = new JsonPushEventModel();
            jsonPushEvent.setPush(jsonPush);
            jsonPushEvent.setCategory(jsonPushCategory);

            try
            {
                EventBus.getInstance().post(new OnPushArrivedEvent(gson.toJson(jsonPushEvent)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                EventBus.getInstance().post(new OnPushArrivedEvent(strPayload));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The event above is posted even for pushes that end here, so listeners see test and
        // payment pushes that never become notifications.
        String   pushType = jsonPush.getT();

        String[] type      = null;

        if (pushType != null)
        {
            // "testpush" in any letter case stops here, after the event, with no notification.
            if (pushType.equalsIgnoreCase("testpush"))
            {
                return;
            }

            // For example, "ShowTapp;News" gives tappName "News", and "5;1234" gives notifi_id
            // 1234. "5;abc" fails to parse and keeps id -1, which showNotification treats as no
            // id.
            type = pushType.split(";");
        }

        // A missing "t" field or a "PaymentNotification" type ends processing without a
        // notification.
        if (type == null || type[0] == null || type[0].equals("PaymentNotification"))
        {
            return;
        }

        if (type.length >= 2)
        {
            if (type[0].equalsIgnoreCase("ShowTapp"))
            {
                tappName = type[1];
            }
            else
            {
                try
                {
                    notifi_id = Long.parseLong(type[1]);
                }
                catch (NumberFormatException ex)
                {
                    ex.printStackTrace();
                }
            }
        }


        // Effectively final copies, so the delayed lambda below can capture the values.
        long finalNotifi_id = notifi_id;
        String finalTappName = tappName;
        // Type "1" pushes go through the shared RequestHandler, each on its own timer about one
        // second out. They are always shown with isAppInForeground false. All other types are
        // shown immediately on this thread.
        if (!type[0].equals("1"))
        {
            // Intercom pushes are not stored in C2DMMessageManager. Every other push gets an index
            // equal to the number already stored, so the first stored push gets 0.
            if (!pushType.equals("IntercomNoti"))
            {
                jsonPush.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
                C2DMMessageManager.getInstance().addPushMessages(jsonPush);
            }
            showNotification(context, jsonPush, type[0], finalNotifi_id, finalTappName, SlitteApp.Companion.isAppForeground(), true);
        }
        else
        {
            String finalPushType = type[0]; //which is 1
            // Storing happens inside the delayed task, so the index reflects the count at the time
            // the task runs, not when the push arrived.
            m_requestHandlerBackground.addTask(() -> {
                if (jsonPush.getT() != null && !jsonPush.getT().equals("IntercomNoti"))
                {
                    jsonPush.setIndex(C2DMMessageManager.getInstance().getAllNotifications().size());
                    C2DMMessageManager.getInstance().addPushMessages(jsonPush);
                }
                showNotification(context, jsonPush, finalPushType, finalNotifi_id, finalTappName, false, true);
            });
        }
    }

    /**
     * delivery report
     *
     * @param s s
     */
    @Override
    public void onMessageSent(String s)
    {

    }

    /**
     * send error
     *
     * @param s s
     * @param e e
     */
    @Override
    public void onSendError(String s, Exception e)
    {
    }


    /**
     * Builds and posts one notification. Its id is jsonPush.getPushId(), so a later push with the
     * same id replaces the earlier one. It downloads images with blocking calls, so it must not
     * run on the main thread.
     */
    public void showNotification( Context context, JsonPushKeyModel jsonPush,
                                 String pushType,  long id, String tappName, boolean isAppInForeground, boolean isPush)
    {
        Log.v(TAG, "showNotification");

        // aps is dereferenced without a check, so the push must carry an aps object or this line
        // throws.
        String alert = jsonPush.getAps().getAlert();
        String title = jsonPush.getTitle();

        // Tapping the notification starts PushProcessorService with the alert, the type, the tapp
        // name and the whole push serialised as JSON.
        Intent intent = new Intent(context, PushProcessorService.class);
        intent.putExtra("text", alert);
        intent.putExtra("type", pushType);
        intent.putExtra("tappname", tappName);
        intent.putExtra( "jsonPush", gson.toJson( jsonPush));


        // The id extra is added only when the second part of "t" was a number; -1 means no id.
        if (id != -1)
        {
            intent.putExtra("id", id);
        }

        // Used only for the LED colour below; the accent colour is fetched again for setColor.
        int color = ColorManager.getINSTANCE().getColor(1.0f);

        // Defaults are silent, with no vibration. They stay that way when a settings entry is
        // missing.
        int  sound     = 0;
        int  vibrate   = 0;
        boolean display = false;

        // Type "1", rss tapps and tapp names containing the listed number follow push setting 1.
        // If that setting turns display off, the method returns and nothing is shown. A missing
        // setting still shows the notification, silently.
        if (pushType.equals("1") ||
                pushType.contains("rss-Tapp") ||
                (tappName != null && tappName.contains("91958")))
        {
            PushSetting settPush = SettingsManager.getINSTANCE(context).getPushSetting(1);

            if (settPush != null)
            {
                display = settPush.isDisplay();

                if (!display)
                {
                    return;
                }

                sound   = settPush.isSound() ? 1 : 0;
                vibrate = settPush.isVibration() ? 1 : 0;
            }
        }
        else
        {
            // Without a tapp name the push is silent. display is not read again after this block,
            // so the notification is still posted.
            if (tappName == null)
            {
                display = false;
                sound   = 0;
                vibrate = 0;
            }
            else
            {
                // These tapp names follow push setting 2 and are shown only to logged-in users.
                if (tappName.contains("251441") || tappName.contains("58585"))
                {
                    // Falls der Benutzer nicht eingeloggt ist, nicht in der NotificationBar anzeigen
                    LoginManager loginManager = LoginManager.Companion.getInstance();
                    if (!loginManager.isLoggedIn())
                    {
                        return;
                    }

                    PushSetting settPush = SettingsManager.getINSTANCE(context).getPushSetting(2);

                    if (settPush != null)
                    {
                        display = settPush.isDisplay();

                        if (!display)
                        {
                            return;
                        }

                        sound   = settPush.isSound() ? 1 : 0;
                        vibrate = settPush.isVibration() ? 1 : 0;
                    }
                }
                else
                {
                    // Any other named tapp always plays sound and vibrates.
                    display = true;
                    sound   = 1;
                    vibrate = 1;
                }
            }
        }

        // The values 3 and 2 equal NotificationManager.IMPORTANCE_DEFAULT and IMPORTANCE_LOW, so
        // the "high" channel has default importance.
        final int importanceHigh   = 3;
        final int importanceLOW = 2;

        NotificationCompat.Builder builder;

        // From Android O on, sound picks the channel: with sound the push goes to channel_id1,
        // without it to channel_id2. The system keeps a channel's vibration settings from the
        // first time it is created, so the vibration choice made here takes effect only on that
        // first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel mHighNotificationChannel = null;
            NotificationChannel mLOWNotificationChannel  = null;

            mHighNotificationChannel = new NotificationChannel("channel_id1", "Main Channel", importanceHigh);
            mLOWNotificationChannel = new NotificationChannel("channel_id2", "Low Channel", importanceLOW);

            if (sound == 1) // Sound
            {
                if (vibrate != 0) // Vibrate
                {
                    mHighNotificationChannel.enableVibration(true);
                    mHighNotificationChannel.setVibrationPattern( new long[]{100, 200, 300, 400, 500});
                }

                builder = new NotificationCompat.Builder(context, "channel_id1");
                notificationManager.createNotificationChannel(mHighNotificationChannel);
            }
            else
            {
                if (vibrate != 0) // Vibrate
                {
                    mLOWNotificationChannel.enableVibration(true);
                    mLOWNotificationChannel.setVibrationPattern( new long[]{100, 200, 300, 400, 500});
                }

                builder = new NotificationCompat.Builder(context, "channel_id2");
                notificationManager.createNotificationChannel(mLOWNotificationChannel);
            }
        }
        else
        {
            // Before Android O the channel id is ignored, and sound and vibration come only from
            // the builder calls further down.
            builder = new NotificationCompat.Builder( context, "channel_id1");
        }

        JsonPushTp1Model jsonPushTP1 = jsonPush.getTp1();
        String         loc        = null;
        String         imageUrl   = null;

        // The resource flag icontransparence selects the small icon; any value other than 1 uses
        // push_chayns.
        if (SlitteApp.Companion.getAppContext() != null && SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.icontransparence) == 1)
        {
            builder.setSmallIcon(R.drawable.push);
        }
        else
        {
            builder.setSmallIcon(R.drawable.push_chayns);
        }

        //set the image
        JsonPushTp1Model.JsonPushTp1Icon image = null;

        if (jsonPushTP1 != null)
        {
            image = jsonPushTP1.getImage();
        }

        if (image != null)
        {
            imageUrl = image.getUrl();
        }
        String   url      = imageUrl;
        Bitmap   imageBit = null;
        String   sLocID;
        MyChaynsPushData pushData = null;

        // The image is downloaded on this thread. A type 1 image is cropped to a circle, and image
        // is non-null here because url was read from it.
        if (url != null && url.length() > 0)
        {
            imageBit = getBitmapFromURL(url);

            if (imageBit != null && image.getType() == 1)
            {
                imageBit = getCircularBitmap(imageBit);
            }

            // If the download failed, the location's icon is used when the push has a location id,
            // otherwise the bundled 96x96 icon.
            if (imageBit == null)
            {
                if (jsonPushTP1 != null)
                {
                    loc = jsonPushTP1.getLocationId();
                }

                if (loc != null)
                {
                    sLocID = loc;
                    // locationId must be numeric; a non-numeric value makes parseInt throw out of
                    // showNotification.
                    pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(sLocID));
                    if (pushData != null)
                    {
                        builder.setLargeIcon(getBitmapFromURL(pushData.getIconUrl()));
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
                    }
                }
                else if (SlitteApp.Companion.getAppContext() != null)
                {
                    builder.setLargeIcon(BitmapFactory.decodeResource(SlitteApp.Companion.getAppContext().getResources(), R.drawable.icon_96x96));
                }
            }
            else
            {
                builder.setLargeIcon(imageBit);
                // Alerts shorter than this limit show the big picture, longer ones show the full
                // text. With a location icon the limit drops to 50, so a 55-character alert shows
                // as text with the icon and as a picture without it.
                int maxLenStr = 60; // max length for bitExtender
                Bitmap iconBitmap = null;

                if (jsonPushTP1 != null)
                {
                    loc = jsonPushTP1.getLocationId();
                }

                if (loc != null)
                {
                    sLocID = loc;
                    pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(sLocID));
                    if (pushData != null)
                    {
                        // reduce max length for small icon
                        maxLenStr = 50;
                        iconBitmap = getBitmapFromURL(pushData.getIconUrl());
                        // The location icon replaces the downloaded image as the large icon, but
                        // the downloaded image is still used for the big picture.
                        builder.setLargeIcon(iconBitmap);
                    }
                }

                // Image type 0 shows as a big picture if the alert is short enough; any other type
                // always shows the full text.
                if (image.getType() == 0)// Bild
                {
                    if (alert.length() < maxLenStr)
                    {
                        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imageBit).bigLargeIcon(iconBitmap));
                    }
                    else
                    {
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
                    }
                }
                else // text
                {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
                }
            }
        }
        else
        {
            // With no image URL, the location icon or the bundled icon becomes the large icon, and
            // the full alert text is always shown.
            if (jsonPushTP1 != null)
            {
                loc = jsonPushTP1.getLocationId();
            }

            if (loc != null)
            {
                sLocID = loc;
                pushData = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(Integer.parseInt(sLocID));

                if (pushData != null)
                {
                    builder.setLargeIcon(getBitmapFromURL(pushData.getIconUrl()));
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
                }
                else
                {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
                }
            }
            else if (SlitteApp.Companion.getAppContext() != null)
            {
                builder.setLargeIcon(BitmapFactory.decodeResource(
                        SlitteApp.Companion.getAppContext().getResources(), R.drawable.icon_96x96));
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
            }
        }

        // The accent colour from ColorManager tints the small icon.
        builder.setColor(ColorManager.getINSTANCE().getColor(1.0f));

        builder.setTicker(alert);

        if (title != null)
        {
            builder.setContentTitle(title);
        }

        builder.setContentText(alert);

        (builder).setLights(color, 500, 5000);

        // Priority affects only devices before Android O; from O on, the channel's importance
        // decides.
        if (isAppInForeground)
        {
            (builder).setPriority(Notification.PRIORITY_HIGH);
        }

        // The notification is stamped with the current time in milliseconds, not the time the push
        // was sent.
        Time time = new Time();
        time.setToNow();
        builder.setWhen(time.toMillis(true));

        // handlePayload always passes true for isPush, so these sound and vibration choices apply
        // to every push.
        if (isPush)
        {
            if (vibrate != 0)
            {
                builder.setVibrate(new long[]{0, 100});
            }

            // A push without sound clears the builder's sound, so it plays none even if a default
            // would apply.
            if (sound == 1)
            {
                setSound(context, jsonPush, builder);
            }
            else
            {
                (builder).setSound(null);
            }
        }

        // Intercom pushes return here after the builder is configured but before notify, so they
        // are stored and announced as events yet never posted as notifications.
        if (pushType.equalsIgnoreCase( "IntercomNoti"))
        {
            return;
        }

        // tappId is added to the tap intent only; the action buttons below carry the push JSON
        // instead.
        if (jsonPushTP1 != null)
        {
            String tappId = jsonPushTP1.getTappId();

            if (!TextUtils.isEmpty(tappId))
            {
                intent.putExtra("tappId", tappId);
            }

            // Action buttons need both tp1 actions and an aps category. An action with buttonId -1
            // belongs to the notification body, so its actionType goes on the tap intent.
            if (jsonPushTP1.getActions() != null && jsonPush.getAps() != null && !TextUtils.isEmpty(jsonPush.getAps().getCategory()))
            {
                for (JsonPushAModel jsonPushA : jsonPushTP1.getActions())
                {
                    if (jsonPushA.getButtonId() == -1)
                    {
                        intent.putExtra("actionType", jsonPushA.getActionType());
                        break;
                    }
                }

                String  category = jsonPush.getAps().getCategory();
                PushCategory pushCategory = SettingsManager.getINSTANCE(context).getPushCategory(category);

                if (pushCategory != null && pushCategory.getButtons() != null)
                {
                    // reply action
                    if (!TextUtils.isEmpty(pushCategory.getTextInput()) && Build.VERSION.SDK_INT >= 24)
                    {
                        String label = pushCategory.getTextInput();
                        RemoteInput remoteInput = new RemoteInput.Builder(DIRECT_REPLY_KEY)
                                .setLabel(label)
                                .build();

                        int buttonId = -1;
                        int actionType = -1;

                        buttonId = pushCategory.getButtons().get(0).getId();

                        // actionType stays -1 when no tp1 action names the first button's id.
                        for (JsonPushAModel jsonPushA : jsonPushTP1.getActions())
                        {
                            if (jsonPushA.getButtonId() == buttonId)
                            {
                                actionType = jsonPushA.getActionType();
                                break;
                            }
                        }

                        Intent replyIntent = new Intent(context, PushProcessorService.class);
                        replyIntent.putExtra("text", alert);
                        replyIntent.putExtra("type", pushType);
                        replyIntent.putExtra("tappname", tappName);
                        replyIntent.putExtra("buttonId", buttonId);
                        replyIntent.putExtra("actionType", actionType);
                        replyIntent.putExtra( "jsonPush", gson.toJson( jsonPush));

                        // Extras are not part of PendingIntent identity. Only a different request
                        // code keeps an existing PendingIntent with older extras from being
                        // reused, which is why each gets its own code.
                        PendingIntent replyPendingIntent = PendingIntent.getService(context, REQUEST_CODES.incrementAndGet(), replyIntent, PendingIntent.FLAG_MUTABLE);

                        NotificationCompat.Action action = new NotificationCompat.Action.Builder(-1, pushCategory.getTextInput(), replyPendingIntent).addRemoteInput(remoteInput).build();
                        builder.addAction(action);
                    }
                    else
                    {

                        // Otherwise each button becomes one action. For example, with buttons 1
                        // and 2 and a single action mapping button 1 to type 4, button 1 carries
                        // actionType 4 and button 2 carries -1.
                        for (PushCategoryButton pushCategoryButton : pushCategory.getButtons())
                        {
                            int actionType = -1;

                            int buttonId = pushCategoryButton.getId();
                            for (JsonPushAModel jsonPushA : jsonPushTP1.getActions())
                            {
                                if (jsonPushA.getButtonId() == buttonId)
                                {
                                    actionType = jsonPushA.getActionType();
                                    break;
                                }
                            }

                            Intent buttonIntent = new Intent(context, PushProcessorService.class);
                            buttonIntent.putExtra("text", alert);
                            buttonIntent.putExtra("type", pushType);
                            buttonIntent.putExtra("tappname", tappName);
                            buttonIntent.putExtra("buttonId", buttonId);
                            buttonIntent.putExtra("actionType", actionType);
                            buttonIntent.putExtra( "jsonPush", gson.toJson( jsonPush));

                            PendingIntent replyPendingIntent = PendingIntent.getService(context, REQUEST_CODES.incrementAndGet(), buttonIntent, PendingIntent.FLAG_IMMUTABLE);

                            builder.addAction(-1, pushCategoryButton.getTitle(), replyPendingIntent);
                        }
                    }
                }
            }
        }

        // The tap intent gets a fresh request code, so its extras are never shared with another
        // notification's intent.
        PendingIntent contentIntent = PendingIntent.getService(context, REQUEST_CODES.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE);

        Intent deleteIntent = new Intent(context, ClearNotificationCounterBroadcastReceiver.class);
        // Dismissing the notification sends its push id to
        // ClearNotificationCounterBroadcastReceiver.
        deleteIntent.putExtra( "INTENT_EXTRA_NOTIFICATION_ID", jsonPush.getPushId());

        // Here the request code is the push id with FLAG_UPDATE_CURRENT, so a later push with the
        // same id updates the extras of the same delete intent.
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(context, jsonPush.getPushId(), deleteIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setDeleteIntent(pendingIntentDelete);

        (builder).setContentIntent(contentIntent);
        (builder).setAutoCancel(true);

        // Notifications go into the shared group key, or, when isChaynsApp() is true, are grouped
        // by location id; without a location id they stay ungrouped.
        if (!SlitteApp.Companion.isChaynsApp())
        {
            (builder).setGroup( NOTIFICATION_GROUP_KEY);
        }
        else if (loc != null)
        {
            (builder).setGroup(loc);
        }

        Notification notification = builder.build();

        // Posting under the push id means a repeated id replaces the notification that is already
        // shown instead of adding another.
        notificationManager.notify(jsonPush.getPushId(), notification);

        // The counter is raised for every posted notification.
        C2DMMessageManager.getInstance().addNotificationCounter();

        // From Android N on, and only when isChaynsApp() is false, the same builder is built again
        // as the group summary. It carries the latest push's content under the fixed id 6515, so
        // each new push overwrites the single summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !SlitteApp.Companion.isChaynsApp())
        {

            Intent dissmissIntent = new Intent(context, ClearNotificationCounterBroadcastReceiver.class);
            // The summary's delete intent uses request code 0 and no extras, replacing the
            // per-push one set above.
            PendingIntent dissmissPendingIntent = PendingIntent.getBroadcast(context, 0, dissmissIntent, PendingIntent.FLAG_IMMUTABLE);

            builder.setDeleteIntent(dissmissPendingIntent);
            builder.setGroupSummary(true);

            Notification summaryNotification = builder.build();
            notificationManager.notify(6515, summaryNotification);
        }
    }

    /**
     * Maps the aps sound name, in any letter case, to a bundled raw resource; an unknown name
     * falls back to new_notification.
     */
    private void setSound(Context context, JsonPushKeyModel pm, NotificationCompat.Builder builder)
    {
        String pushSoundTitle = pm.getAps().getSound();

        // With an empty sound name no sound is set, so on Android O and later the channel's own
        // sound is used.
        if (TextUtils.isEmpty(pushSoundTitle))
        {
            Log.v(TAG, "Kein Push Sound!");
            return;
        }

        int id = R.raw.new_notification;

        if (pushSoundTitle.equalsIgnoreCase( "x.caf"))
        {
            id = R.raw.tor;
        }
        else if (pushSoundTitle.equalsIgnoreCase( "y.caf"))
        {
            id = R.raw.gegentor;
        }
        else if (pushSoundTitle.equalsIgnoreCase( "z.caf"))
        {
            id = R.raw.pfiff;
        }
        else if (pushSoundTitle.equalsIgnoreCase( "i.caf") || pushSoundTitle.equalsIgnoreCase( "intercom.caf"))
        {
            id = R.raw.intercom;
        }
        else if (pushSoundTitle.equalsIgnoreCase( "b.caf") || pushSoundTitle.equalsIgnoreCase( "buchung.caf") || pushSoundTitle.equalsIgnoreCase("booking.caf"))
        {
            id = R.raw.buchung;
        }

        // Builds an android.resource URI from the package name and the numeric resource id.
        builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + id));
    }

    /**
     * Blocking download that returns null on any IOException, including a malformed URL. The
     * result is also null when the bytes are not an image BitmapFactory can decode.
     */
    public Bitmap getBitmapFromURL(String strURL)
    {
        try
        {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try
            {
                connection.setDoInput(true);
                connection.connect();
                // try-with-resources closes the stream before the finally block disconnects.
                try (InputStream input = connection.getInputStream())
                {
                    return BitmapFactory.decodeStream(input);
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Crops the source to a circle whose diameter is its shorter side. A 200x100 bitmap gives a
     * 100x100 output with a circle of radius 50 at (50,50).
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap)
    {
        Bitmap output;

        if (bitmap.getWidth() > bitmap.getHeight())
        {
            output = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        else
        {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }

        // Erzeugen einer Zeichenleinwand
        Canvas canvas = new Canvas(output);

        final int   color = 0xff424242;
        final Paint paint = new Paint();
        // The source is drawn at its own coordinates, so only its top-left square is kept. For
        // 200x100 that is x 0 to 100, not the centre.
        final Rect  rect  = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        final float roundPx;

        if (bitmap.getWidth() > bitmap.getHeight())
        {
            // Integer division: a side of 101 gives a radius of 50.
            roundPx = bitmap.getHeight() / 2;
        }
        else
        {
            roundPx = bitmap.getWidth() / 2;
        }

        // Zeichnen einer abgerundeten Ellises
        paint.setAntiAlias(true);
        // Clears the output to transparent, so everything outside the circle stays transparent.
        canvas.drawARGB(0, 0, 0, 0);
        // With SRC_IN only the circle's alpha matters; the grey fill works as an opaque mask and
        // does not show.
        paint.setColor(color);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        // Jetzt werden die Bitmaps ineinandergezeichnet und nur der Überschneidungsbereich dargestellt
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps source pixels only where the circle was drawn.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Returns TRUE if Huawei Push is available; otherwise, returns FALSE.
     *
     * @return Huawei Push available status
     */
    public static boolean isHuaweiServicesAvailable()
    {
        final HuaweiApiAvailability huaweiApiAvailability = HuaweiApiAvailability.getInstance();
        final int                   isHuaweiServicesAvaible  = huaweiApiAvailability.isHuaweiMobileServicesAvailable( SlitteApp.Companion.getAppContext());// returns error/result code

        // Any result code other than 0 counts as unavailable.
        return (isHuaweiServicesAvaible == 0); // result code for success is 0
    }

    /**
     * Returns the version code of the HUAWEI Mobile Services, if available; otherwise, returns -1.
     *
     * @return HUAWEI Mobile Services versioncode
     */
    public static int getHuaweiServicesVersionCode()
    {
        // Stays -1 when HMS is unavailable or when the lookup throws.
        int versionCode = -1;

        try
        {
            if (isHuaweiServicesAvailable())
            {
                versionCode = HuaweiApiAvailability.getServicesVersionCode();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, e, "Failed getting HMS versioncode");
        }

        return versionCode;
    }

    /**
     * Delays type "1" pushes. Each addTask call gets a new daemon timer that fires after 1000 ms,
     * which then schedules the task on another timer 10 ms later, about 1010 ms in total.
     */
    private static class RequestHandler {

        // Random delay
        private long                             m_lRandomTime;
        private Timer                            m_timer;


        RequestHandler() {

            Log.v( TAG, "RequestHandler");

            // A value from 15 to 59, picked once when the shared instance is created; it is only
            // written to the log in executeTask.
            m_lRandomTime = new Random().nextInt(45) + 15;
        }

        /**
         *
         * @param _task Task to be executed
         */
        void addTask(Runnable _task) {

            Log.v( TAG, "addTask");

            int DELAY = 1000;
            // Each call replaces m_timer with a new daemon timer. Earlier timers still fire,
            // because they are never cancelled.
            m_timer = new Timer(true);
            m_timer.schedule(new TimerTask() {

                @Override
                public void run() {

                    executeTask(_task);
                }
            }, DELAY);
        }

        /**
         *
         * @param _task Task to be executed
         */
        void executeTask(Runnable _task) {

            Log.v( TAG, "Random Time", new LogData().add("m_lRandomTime", m_lRandomTime*1000));

            // A second daemon timer hands the task to TaskExecutor 10 ms later.
            Timer taskTimer = new Timer(true);
            taskTimer.schedule( new TimerTask() {

                @Override
                public void run() {

                    TaskExecutor.executeSynchronous(_task);
                }
            }, 10);
        }
    }
}
