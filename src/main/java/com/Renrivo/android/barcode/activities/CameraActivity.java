package com.Renrivo.android.barcode.activities;

import android.app.Activity;

/**
 * The code scanner screen's result contract: a scan result comes back to the caller under
 * {@link #INTENT_QR_CODE_RESULT} (the sliding scanner answers with the same extras).
 */
public class CameraActivity extends Activity {
    public static final String INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT";
}
