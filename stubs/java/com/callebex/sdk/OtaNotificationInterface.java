// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the notification contract: the
// application context implements it so that the SDK's service can show the app's notification while connected.
package com.callebex.sdk;

import android.app.Notification;

public interface OtaNotificationInterface {
    Notification getNotification();

    void setNotification(Notification notification);
}
