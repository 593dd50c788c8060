package com.Renrivo.android.slitte.data.model;

import android.content.Intent;

/** The answer to the screen capture request: the result code and data the recorder starts with. */
public interface ScreenRecordRequestStartCallback {
    void onResult(int resultCode, Intent data);
}
