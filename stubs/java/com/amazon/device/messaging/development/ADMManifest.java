// Stand-in for Amazon Device Messaging (com.amazon.device.messaging; not served by any registry): only the members
// the app calls. A run plays ADM by broadcasting ADM's intents (REGISTRATION, RECEIVE) to the app's receiver.
package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.amazon.device.messaging.ADMMessageReceiver;

import java.util.Arrays;

public final class ADMManifest {
    private ADMManifest() {
    }

    /**
     * Throws when the app's manifest lacks what ADM needs: its own RECEIVE_ADM_MESSAGE permission (declared and
     * used), ADM's RECEIVE permission, and an ADMMessageReceiver that only ADM (permission SEND) may call.
     */
    public static void checkManifestAuthoredProperly(Context context) {
        String own = context.getPackageName() + ".permission.RECEIVE_ADM_MESSAGE";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_PERMISSIONS);
            boolean declared = false, receiver = false;
            for (PermissionInfo p : info.permissions == null ? new PermissionInfo[0] : info.permissions) declared |= own.equals(p.name);
            for (ActivityInfo r : info.receivers == null ? new ActivityInfo[0] : info.receivers) {
                receiver |= "com.amazon.device.messaging.permission.SEND".equals(r.permission)
                        && ADMMessageReceiver.class.isAssignableFrom(Class.forName(r.name));
            }
            String[] used = info.requestedPermissions == null ? new String[0] : info.requestedPermissions;
            if (!declared || !receiver || !Arrays.asList(used).contains(own)
                    || !Arrays.asList(used).contains("com.amazon.device.messaging.permission.RECEIVE")) {
                throw new IllegalStateException("ADM manifest entries missing");
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
