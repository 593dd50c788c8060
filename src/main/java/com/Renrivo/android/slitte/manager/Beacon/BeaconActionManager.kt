package com.Renrivo.android.slitte.manager.Beacon

import android.content.Intent
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrivo.javaLogger.Log

/** Runs the actions the beacon backend answers with. */
object BeaconActionManager {
    private const val TAG = "BeaconActionManager"

    /** Opens the location's site (and tapp) through the launcher, as a deep link would. */
    @JvmStatic
    fun openChaynsLocation(location: ChaynsLocation?) {
        val siteId = location?.siteId ?: return
        val context = SlitteApp.appContext ?: return
        val intent = Intent(context, SlitteSplashScreenActivity::class.java)
            .putExtra(SlitteSplashScreenActivity.EXTRA_SITEID, siteId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        location.tappId?.let { intent.putExtra(SlitteSplashScreenActivity.EXTRA_TAPPID, it) }
        context.startActivity(intent)
    }

    @JvmStatic
    fun handleAction(action: JsonObject?, beaconId: String) {
        when (BeaconAction.getActionType(action)) {
            BeaconAction.Type.OPEN_CHAYNS_LOCATION.value -> openChaynsLocation(Gson().fromJson(action, ChaynsLocation::class.java))
            else -> Log.v(TAG, "no action for beacon $beaconId")
        }
    }
}
