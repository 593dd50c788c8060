package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Bundle;

import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

/**
 * WebActivity variant that only adds logging of activity results; all handling stays in
 * WebActivity.
 */
public class ExclusiveActivity extends WebActivity
{
    private static final String TAG = ExclusiveActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.v(TAG, "onActivityResult", new LogData()
                .add("requestCode", requestCode)
                .add("resultCode", resultCode)
        );

        super.onActivityResult(requestCode, resultCode, intent);

    }

}
