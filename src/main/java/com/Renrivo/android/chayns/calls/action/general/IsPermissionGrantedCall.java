package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "isPermissionGranted": UIFactory.isPermissionGranted. */
public class IsPermissionGrantedCall extends BaseChaynsCall {
    private PERMISSIONS permission;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).isPermissionGranted(permission, answer());
    }

    /** The value is the Android permission asked about. */
    public enum PERMISSIONS {
        LOCATION("android.permission.ACCESS_FINE_LOCATION"),
        CAMERA("android.permission.CAMERA"),
        MICROPHONE("android.permission.RECORD_AUDIO"),
        STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
        BLUETOOTH("android.permission.BLUETOOTH_CONNECT"),
        NOTIFICATIONS("android.permission.POST_NOTIFICATIONS");

        private final String value;

        PERMISSIONS(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class IsPermissionGrantedCallResponse {
        private final boolean granted;

        public IsPermissionGrantedCallResponse(boolean granted) {
            this.granted = granted;
        }

        public boolean isGranted() {
            return granted;
        }
    }
}
