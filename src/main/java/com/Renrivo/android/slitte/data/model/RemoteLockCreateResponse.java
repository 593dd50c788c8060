package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult;

/** The remote-lock backend's answer for one lock (lookup or create): its id and the keys it was given. */
public class RemoteLockCreateResponse {
    private String lockId, unlockKey, authKey;

    public String getLockId() { return lockId; }
    public String getUnlockKey() { return unlockKey; }
    public String getAuthKey() { return authKey; }

    public interface CreateLockCallback {
        void onResponseReceived(RemoteLockCreateResponse response);

        void onError(AssembleViansLockResult.BleLockException lockException);
    }
}
