/*
 * On a successful result, stores the chosen QR-code value in preferences and then shows it in the
 * fragment; a false result leaves both untouched.
 */
package com.Renrivo.android.slitte.fragments.preference;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

class QRCodeSettingCallback implements Callback<Boolean> {

    final int retVal;
    final SlittePreferenceFragment fragment;

    QRCodeSettingCallback(final SlittePreferenceFragment fragment, final int retVal) {
        this.fragment = fragment;
        this.retVal = retVal;
    }

    @Override
    public void callback(Boolean success) {
        // Auto-unboxing here means a null result throws NullPointerException rather than counting
        // as failure.
        if (success){
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), fragment.PREFERENCES_QR_CODE_SETTING, retVal);
            fragment.updateQRCodeText(retVal);
        }
    }
}
