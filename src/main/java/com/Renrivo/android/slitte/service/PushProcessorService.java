package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.Renrivo.android.slitte.SlitteSplashScreenActivity;

/** Runs a push notification's tap: opens the app at the push's tapp. */
public class PushProcessorService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Intent open = new Intent(this, SlitteSplashScreenActivity.class).putExtras(intent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String tappId = intent.getStringExtra("tappId");
            if (tappId != null && tappId.matches("-?\\d+")) open.putExtra(SlitteSplashScreenActivity.EXTRA_TAPPID, Integer.parseInt(tappId));
            startActivity(open);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
