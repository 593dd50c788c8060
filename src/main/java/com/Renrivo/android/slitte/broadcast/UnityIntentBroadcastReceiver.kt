/*
 * Routes a broadcast that carries a tab id to the running activity. If the id equals the integer
 * resource read through the app context, it calls selectSmartClient(false, null) on the main
 * thread one second later. Any other id is passed on as a TAPPID select-tab event.
 */
package com.Renrivo.android.slitte.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnSelectTapEvent

class UnityIntentBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {

        val tabId = intent.extras?.getInt("INTENT_EXTRA_TABID")

        val tappId = SlitteApp.appContext?.resources?.getInteger(R.integer.david3_tappid)

        // If neither the extra nor the resource can be read, both values are null and compare
        // equal, so the delayed branch runs.
        if (tabId == tappId) {

            val mHandler = Handler(Looper.getMainLooper())
            mHandler.postDelayed({ SlitteActivity.instance?.selectSmartClient(false, null) }, 1000)

        } else {
            SlitteActivity.instance?.onSelectTabEvent(
                OnSelectTapEvent(
                    tabId!!,
                    null,
                    OnSelectTapEvent.TapEventType.TAPPID,
                    false,
                    false,
                    false
                )
            )
        }
    }
}
