// Stand-in for Google Nearby (com.google.android.gms:play-services-nearby, which the registry does not serve):
// only the Messages client the app calls. See messages/MessagesClient for what it does.
package com.google.android.gms.nearby;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {
    private Nearby() {
    }

    public static MessagesClient getMessagesClient(Activity activity, MessagesOptions options) {
        return new MessagesClient(activity);
    }

    public static MessagesClient getMessagesClient(Context context, MessagesOptions options) {
        return new MessagesClient(context);
    }
}
