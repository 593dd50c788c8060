/*
 * Prepares the foreground-service notification the SDK needs on Android 8 and later: the
 * constructor creates a builder bound to a fixed channel id and, on those versions, a
 * low-importance channel plus the notification manager. rebuild registers the channel and builds
 * the notification, which getNotification does lazily on first use and then caches.
 * checkForegroundServiceInitialized separately checks that the notification supplied by the host
 * app uses the same channel id. Failures are logged and become false or null results rather than
 * exceptions.
 */
package com.Renrivo.labs.callebex.CalleBex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.callebex.sdk.OtaNotificationInterface;

import java.util.Objects;

/*
 class für das building und de laufzeit-aufbau der notification bei Android 8 erzwungenem background low-power-mode
 default channel muss gecreated werden
 OTA Service muss mit passender notification die korrekte channel id angeben
*/

class OtaServiceNotification {

    private static final String TAG = OtaServiceNotification.class.getSimpleName();
    /**
     * One id shared by the builder, the registered channel and the check on the app's
     * notification; changing it in one place only makes checkForegroundServiceInitialized return
     * false on Android 8 and later.
     */
    private static final String BLE_CHANNEL_ID = "ee256bcd-f059-4271-9c13-7ce3f2119074";
    private final OtaApp otaApp;

    private NotificationCompat.Builder notificationBuilder = null;
    private Notification notification;
    private NotificationManager notificationManager = null;
    private NotificationChannel notificationChannel = null;

    OtaServiceNotification(OtaApp otaApp) {
        this.otaApp = otaApp;

        try {
            
            notificationBuilder = new NotificationCompat.Builder(otaApp.getContext(), BLE_CHANNEL_ID);
            
            if (serviceNotificationChannelRequired()) {
                notificationManager = (NotificationManager) otaApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel starts without a name, and rebuild refuses a nameless channel, so a
                // caller has to set a name through getNotificationChannel before the first build
                // on Android 8 and later.
                notificationChannel = new NotificationChannel(BLE_CHANNEL_ID, "", NotificationManager.IMPORTANCE_LOW);
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "OtaServiceNotification() --> exception in constructor", "", e);
        }
    }

    NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    /**
     * Builds only once; if rebuild fails, notification stays null and the next call tries again.
     */
    Notification getNotification() {
        if (notification == null) {
            rebuild();
        }
        return notification;
    }


    NotificationChannel getNotificationChannel() {
        return notificationChannel;
    }

    static boolean serviceNotificationChannelRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; //Android Oreo = Android v8
    }

    /**
     * Returns true only after a notification was built; each false case is logged with its reason.
     */
    boolean rebuild() {
        try {
            if (notificationBuilder == null) {
                OtaLog.w(TAG, "build service notification failed", "notificationBuilder is null");
                return false;
            }
            if (serviceNotificationChannelRequired()) {
                if (notificationChannel == null) {
                    OtaLog.w(TAG, "build service notification failed", "notificationChannel is null");
                    return false;
                }
                if (notificationChannel.getName() == null || notificationChannel.getName().length() <= 0) {
                    OtaLog.w(TAG, "build service notification failed", "notificationChannel name not set");
                    return false;
                }
                if (notificationManager == null) {
                    OtaLog.w(TAG, "build service notification failed", "notificationManager is null");
                    return false;
                }

                // The channel is registered before build so that the notification refers to a
                // channel that exists; registering the same id again on a later rebuild is
                // accepted by the platform.
                notificationManager.createNotificationChannel(notificationChannel);
                notificationBuilder.setChannelId(BLE_CHANNEL_ID);
            }
            notification = notificationBuilder.build();
            if (notification == null) {
                OtaLog.e(TAG, "build service notification not OK", "notification is null");
                return false;
            }
            OtaLog.d(TAG, "build service notification OK", "");
        } catch (Exception e) {
            OtaLog.e(TAG, "build service notification failed", "", e);
            return false;
        }

        return true;
    }


    /*
    the app (context) provides the service notification via getNotification()
    check that a notification is returned and, where channels are required, that it uses the BLE channel id
     */

    boolean checkForegroundServiceInitialized(){
        try{
            // The context has to be the host app implementing OtaNotificationInterface; otherwise
            // the cast throws and the catch leads to false.
            OtaNotificationInterface callback = ((OtaNotificationInterface) otaApp.getContext());
            Notification notification = callback.getNotification();
            if (notification == null){
                OtaLog.w(TAG, "checkForegroundServiceInitialized - no notification returned from app", "");
                return false;
            }

            // Below Android 8 channels do not exist, so there a non-null notification is enough.
            if (serviceNotificationChannelRequired() && (notification.getChannelId() == null || !Objects.equals(notification.getChannelId(), BLE_CHANNEL_ID))) {
                OtaLog.w(TAG, "checkForegroundServiceInitialized - notification from app has invalid channelId", "channelId: " + notification.getChannelId());
                return false;
            }
            return true;
        } catch (Exception e) {
            OtaLog.w(TAG, "checkForegroundServiceInitialized error", "", e);
        }

        return false;
    }

}
