/*
 * Receives Amazon Device Messaging callbacks for pushed messages and registration changes. For
 * each message it checks an MD5 checksum over the extras and reads the message and time strings
 * under keys taken from string resources. It then shows a notification through ADMHelper and
 * rebroadcasts the two values in an intent whose action and category also come from resources. On
 * registration, if the user is logged in and the id is new and non-empty, it stores the id in
 * preferences. It then has a lazily created, class-wide SlitteDataConnector save the device token
 * asynchronously. Registration errors and unregistration are only logged.
 */
package com.Renrivo.android.slitte.amazon;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.renrivo.javaLogger.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AmazonMessageHandler extends ADMMessageHandlerBase
{

    private final static String TAG = "AmazonMessageHandler";

    /**
     * Static, so every handler instance shares one connector; it is created only in onRegistered,
     * the first time a new registration id is accepted.
     */
    private static SlitteDataConnector m_sdcDataService;

    public AmazonMessageHandler()
    {
        super(AmazonMessageHandler.class.getName());
    }

    public AmazonMessageHandler(String className)
    {
        super(className);
    }

    @Override
    protected void onMessage(Intent intent)
    {
        Log.i(TAG, "AmazonMessageHandler:onMessage");

        // These keys must match the field names of the pushed JSON data, otherwise the lookups
        // below return null.
        final String msgKey = getString(R.string.json_data_msg_key);
        final String timeKey = getString(R.string.json_data_time_key);
        final String messageAction = getString(R.string.intent_msg_action);
        final Bundle extras = intent.getExtras();

        // To verify the integrity of the message integrity check the MD5 checksum.
        verifyMD5Checksum(extras);

        // The checksum check only logs its outcome, so the message is handled the same way whether
        // or not it passed.
        String msgData = extras.getString(msgKey);
        String timeData = extras.getString(timeKey);
        // Missing fields only produce a warning; null values still flow on into the notification
        // and the broadcast.
        if(msgData == null || timeData == null) {
            Log.w(TAG, "AmazonMessageHandler:onMessage " +
                    "Unable to extract message data." +
                    "Make sure that msgKey and timeKey values match " +
                    "data elements of your JSON message");
        }

        ADMHelper.createADMNotification(
                this,
                msgKey, timeKey, messageAction, msgData, timeData);

        // Broadcast reaches receivers registered for this action and category, carrying the same
        // two extras under the same keys.
        final String messageCategory = getString(R.string.intent_msg_category);
        final Intent messageIntent = new Intent();
        messageIntent.setAction(messageAction);
        messageIntent.addCategory(messageCategory);
        messageIntent.putExtra(msgKey, msgData);
        messageIntent.putExtra(timeKey, timeData);
        sendBroadcast(messageIntent);
    }

    /**
     * Copies every extra except the ADM checksum field and the consolidation key into a map, then
     * has AmazonMD5ChecksumCalculator compute a checksum over it and compares the two as trimmed
     * strings. Nothing is returned; a mismatch only logs a warning.
     */
    private void verifyMD5Checksum(Bundle bundle)
    {
        final String consolidationKey = getString(R.string.json_data_consolidation_key);
        Set<String> keys = bundle.keySet();
        Map<String, String> dataMap = new HashMap<String, String>();
        for(String key : keys) {
            // The checksum field cannot be part of the data it is checked against, and the
            // consolidation key is left out of the computed sum as well.
            if(!key.equals("adm_message_md5") && !key.equals(consolidationKey)){
                dataMap.put(key, bundle.getString(key));
            }
        }

        String appMd5Hash = AmazonMD5ChecksumCalculator.calculateChecksum(dataMap);

        Log.i(TAG, "AmazonMessageHandler:onMessage App md5: " + appMd5Hash);

        String amazonMd5Hash = bundle.getString("adm_message_md5");

        Log.i(TAG, "AmazonMessageHandler:onMessage ADM md5: " + amazonMd5Hash);

        if(!amazonMd5Hash.trim().equals(appMd5Hash.trim())) {
            // ADM MD5 checksum and app MD5 checksum do not match.
            // Message was received with errors.
            Log.w(TAG, "AmazonMessageHandler:onMessage MD5 checksum verification failure. " +
                    "Message received with errors");
        }
    }

    @Override
    protected void onRegistrationError(String string)
    {
        Log.e(TAG, "AmazonMessageHandler:onRegistrationError " + string);
    }

    @Override
    protected void onRegistered(String registrationId)
    {
        Log.i(TAG, "AmazonMessageHandler:onRegistered");
        Log.i(TAG, registrationId);

        // While logged out the id is neither stored nor uploaded, so the same id arriving after
        // login is still treated as new.
        if (!LoginManager.Companion.getInstance().isLoggedIn()) {
            return;
        }

        String oldRegistrationId = Preferences.getPreference(SlitteApp.Companion.getAppContext(),
                "PREFERENCES_AMAZON_REGISTRATION_ID", null);

        // Example: stored id "A" and incoming "A" return here with no upload; incoming "B" falls
        // through, replaces "A" and triggers the upload.
        if (TextUtils.isEmpty(registrationId) || (oldRegistrationId != null && oldRegistrationId.equals(registrationId))) {
            return;
        }

        // The id is stored before the upload starts, so a repeated callback with the same id is
        // skipped whatever the upload's outcome.
        Preferences.setPreference(SlitteApp.Companion.getAppContext(),
                "PREFERENCES_AMAZON_REGISTRATION_ID", registrationId);

        if (m_sdcDataService == null) {
            m_sdcDataService = new SlitteDataConnector();
        }
        TaskExecutor.executeAsynchronous(() -> m_sdcDataService.saveDeviceToken());
    }

    @Override
    protected void onUnregistered(String registrationId)
    {
        Log.i(TAG, "AmazonMessageHandler:onUnregistered");
    }
}
