// Stand-in for Google Nearby Messages' MessagesOptions (play-services-nearby, not served). The stand-in client
// only ever uses BLE, so the permissions are kept and not otherwise read.
package com.google.android.gms.nearby.messages;

public class MessagesOptions {
    final int permissions;

    MessagesOptions(int permissions) {
        this.permissions = permissions;
    }

    public static class Builder {
        private int permissions = NearbyPermissions.DEFAULT;

        public Builder setPermissions(int permissions) {
            this.permissions = permissions;
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions(permissions);
        }
    }
}
