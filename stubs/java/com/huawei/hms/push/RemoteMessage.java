// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run supplies the device token (system property hms.token) and starts the app's HmsMessageService with messages.
package com.huawei.hms.push;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A data message as HMS hands it over: its id and its data, a JSON object in a string. */
public class RemoteMessage {
    private final String data;
    private final String messageId;
    private final long sentTime = System.currentTimeMillis();

    public RemoteMessage(String messageId, String data) {
        this.messageId = messageId;
        this.data = data;
    }

    public String getData() { return data; }

    public Map<String, String> getDataOfMap() {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(data);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (JSONException | NullPointerException e) {
            // not a JSON object: no map
        }
        return map;
    }
    public String getMessageId() { return messageId; }
    public String getCollapseKey() { return null; }
    public String getFrom() { return null; }
    public String getTo() { return null; }
    public long getSentTime() { return sentTime; }
    public String getMessageType() { return null; }
    public int getTtl() { return 0; }
}
