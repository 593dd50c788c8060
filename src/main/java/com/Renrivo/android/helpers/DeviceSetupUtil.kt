package com.Renrivo.android.helpers

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.manager.TabManager

/** The page that sets up a new device (tapp 412464). */
object DeviceSetupUtil {
    const val SETUP_NEW_DEVICE_TAPP_ID = 412464

    /** Shows the set-up page with the page's parameters, when the site has it. */
    fun executeSwitchToSetupNewDevicePage(activity: SlitteActivity, params: String?) {
        TabManager.getINSTANCE().getTapp(SETUP_NEW_DEVICE_TAPP_ID)?.let { activity.selectTapp(it, params) }
    }
}
