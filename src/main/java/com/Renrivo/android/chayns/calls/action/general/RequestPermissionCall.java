package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "requestPermission": UIFactory.requestPermission. */
public class RequestPermissionCall extends BaseChaynsCall {
    private PERMISSIONS permission;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        PERMISSIONS permissionValue = required(permission, "permission");
        uiFactory(requestHandler).requestPermission(permissionValue, answer());
    }

    public enum PERMISSIONS {
        LOCATION, CAMERA, MICROPHONE, STORAGE, BLUETOOTH, NOTIFICATIONS
    }
}
