package com.Renrivo.android.chayns.calls.data.push;

import java.util.List;

/** The tapp part (tp1) of a push payload: its uid, the site and tapp it leads to, its image and its actions. */
public class JsonPushTp1Model {
    private String uid;
    private String locationId;
    private String tappId;
    private JsonPushTp1Icon image;
    private List<JsonPushAModel> actions;

    /** The push's image: its URL and whether it is a picture (0) or an icon (1). */
    public static class JsonPushTp1Icon {
        private String url;
        private int type;

        public String getUrl() { return url; }
        public int getType() { return type; }
    }

    public String getUid() { return uid; }
    public String getLocationId() { return locationId; }
    public String getTappId() { return tappId; }
    public JsonPushTp1Icon getImage() { return image; }
    public List<JsonPushAModel> getActions() { return actions; }
}
