package com.Renrivo.android.slitte.amazon;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.renrivo.javaLogger.Log;

public class AmazonMessageReceiver extends ADMMessageReceiver
{

    public AmazonMessageReceiver()
    {
        // Registers the Message Handler Class with the Message Receiver.
        super(AmazonMessageHandler.class);
        // Registers the Job Service Class with the Message Receiver.
        if (ADMHelper.IS_ADM_V2) {
            Log.d("MA-TEST", "registering job service...");
            registerJobServiceClass(AmazonMessageJobBase.class, 1324124);
        }
    }
}
