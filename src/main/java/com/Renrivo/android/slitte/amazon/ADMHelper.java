package com.Renrivo.android.slitte.amazon;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;

/** ADM helpers of the handlers: whether ADM runs them as jobs (ADM v2), and the notification of a legacy message. */
final class ADMHelper {
    /** ADM v2 is the one with job handlers. */
    static final boolean IS_ADM_V2 = hasClass("com.amazon.device.messaging.ADMMessageHandlerJobBase");

    private ADMHelper() {
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Shows the message; a tap opens the app with the intent action and the message and its time as extras. */
    static void createADMNotification(Context context, String msgKey, String timeKey, String intentAction, String msg, String time) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("channel_id1", "Main Channel", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, SlitteSplashScreenActivity.class).setAction(intentAction)
                .putExtra(msgKey, msg).putExtra(timeKey, time).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int id = (msg + time).hashCode();
        PendingIntent content = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(id, new NotificationCompat.Builder(context, "channel_id1").setSmallIcon(R.drawable.push)
                .setContentTitle(context.getString(R.string.app_name)).setContentText(msg)
                .setContentIntent(content).setAutoCancel(true).build());
    }
}
