// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run delivers tokens and messages to the app's HmsMessageService subclass itself; there is no push server here.
package com.huawei.hms.push;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RemoteMessage {
    private final Map<String, String> data;
    private final String messageId;
    private final long sentTime = System.currentTimeMillis();

    public RemoteMessage(String messageId, Map<String, String> data) {
        this.messageId = messageId;
        this.data = new HashMap<>(data);
    }

    public String getData() { return new JSONObject(data).toString(); }
    public Map<String, String> getDataOfMap() { return data; }
    public String getMessageId() { return messageId; }
    public String getCollapseKey() { return null; }
    public String getFrom() { return null; }
    public String getTo() { return null; }
    public long getSentTime() { return sentTime; }
    public String getMessageType() { return null; }
    public int getTtl() { return 0; }
}
