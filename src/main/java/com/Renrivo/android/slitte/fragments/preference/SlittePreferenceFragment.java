package com.Renrivo.android.slitte.fragments.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager;

/**
 * The settings of the settings screen: which QR scanner a page's scan opens (0 the scanner dialog, 1 the sliding
 * scanner of the main screen, which needs the camera permission first); in the location-378 app also whether beacons
 * nearby show their locations.
 */
public class SlittePreferenceFragment extends Fragment {
    public static final String PREFERENCES_QR_CODE_SETTING = "PREFERENCES_QR_CODE_SETTING";

    private TextView tvQrCodeSetting;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preference, container, false);
        tvQrCodeSetting = view.findViewById(R.id.tvQrCodeSetting);
        updateQRCodeText(getQRCodeSetting());
        view.findViewById(R.id.llQrCodeSetting).setOnClickListener(v -> DialogManager.showRadioButtonDialog(requireActivity(),
                getResources().getStringArray(R.array.qr_code_settings), getQRCodeSetting(), (dialog, which) -> {
                    QRCodeSettingCallback callback = new QRCodeSettingCallback(this, which);
                    if (which == 1) {
                        PermissionManager.checkPermission(requireActivity(), PermissionManager.PERMISSIONS.CAMERA_SCANNER, callback::callback);
                    } else {
                        callback.callback(true);
                    }
                }));
        CheckBox cbBeaconLocations = view.findViewById(R.id.cbBeaconLocations);
        if (SlitteApp.Companion.isChaynsApp()) {
            cbBeaconLocations.setVisibility(View.VISIBLE);
            cbBeaconLocations.setChecked(BeaconLocationManager.Companion.isCheckboxOptionActivated());
            cbBeaconLocations.setOnClickListener(v -> {
                if (cbBeaconLocations.isChecked()) {
                    // the permissions' result sets the preference (and starts or stops the beacon scan)
                    BeaconLocationManager.Companion.requestAllPermissions(requireActivity(), cbBeaconLocations::setChecked);
                } else {
                    BeaconLocationManager.Companion.setPreference(false);
                    BeaconLocationManager.Companion.setWasCheckboxOptionManuallyDeactivated(true);
                }
            });
        }
        return view;
    }

    /** The current choice; QRCodeSettingCallback also stores it under PREFERENCES_QR_CODE_SETTING. */
    private int getQRCodeSetting() {
        return Boolean.TRUE.equals(SlitteApp.Companion.isEnableSlidingQrScanner()) ? 1 : 0;
    }

    /** Shows the chosen scanner and makes the page's scans open it. */
    void updateQRCodeText(int setting) {
        tvQrCodeSetting.setText(getResources().getStringArray(R.array.qr_code_settings)[setting]);
        SlitteApp.Companion.setEnableSlidingQrScanner(setting == 1);
    }
}
