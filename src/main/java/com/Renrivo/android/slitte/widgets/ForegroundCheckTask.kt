package com.Renrivo.android.slitte.widgets

import android.app.ActivityManager
import android.content.Context
import com.Renrivo.android.chayns.calls.data.Callback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds out whether the app's process is in the foreground and reports it on the main thread. */
class ForegroundCheckTask {
    suspend fun executeTask(context: Context, callback: Callback<Boolean>) {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val foreground = manager?.runningAppProcesses?.any {
            it.pid == android.os.Process.myPid() && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } == true
        withContext(Dispatchers.Main) { callback.callback(foreground) }
    }
}
