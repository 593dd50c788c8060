package com.Renrivo.android.slitte.service.hbrecorder;

/** What a screen recording reports: started, completed (the file is written) or failed. */
public interface HBRecorderListener {
    void HBRecorderOnStart();

    void HBRecorderOnComplete();

    void HBRecorderOnError(int errorCode, String reason);
}
