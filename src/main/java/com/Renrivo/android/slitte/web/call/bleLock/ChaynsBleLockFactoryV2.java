package com.Renrivo.android.slitte.web.call.bleLock;

import com.Renrivo.android.slitte.util.ServerSetting;

/** The remote-lock backend's address (only this member is named in the app; the V2 lock action is not). */
public class ChaynsBleLockFactoryV2 {
    private static final String REMOTE_LOCK_BACKEND = "https://remotelock.example/v1";
    private static final String REMOTE_LOCK_BACKEND_QA = "https://remotelock-qa.example/v1";

    public static String getRemoteLockBackendUrlPrefix(boolean qa) {
        return ServerSetting.url(qa ? REMOTE_LOCK_BACKEND_QA : REMOTE_LOCK_BACKEND);
    }
}
