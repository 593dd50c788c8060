package com.Renrivo.android.slitte;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;

/**
 * Lets the user pick a colour. Each change is written at once to PREF_COLOR_TEST, and leaving with
 * a changed colour restarts the app.
 */
public class ColorPickerDialogActivity extends Activity {

    private int oldColor;
    private int newColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);

        /* Get our colorpicker */
        final ColorPicker colorPicker = (ColorPicker) findViewById(R.id.picker);

        /* Get the saturation and value bar  */
        SVBar svBar = (SVBar) findViewById(R.id.svbar);
        SaturationBar satBar = (SaturationBar) findViewById(R.id.saturationbar);

        /* Link the bars to our colorpicker */
        colorPicker.addSVBar(svBar);
        colorPicker.addSaturationBar(satBar);

        int lastColor = SlitteApp.Companion.getDefaultColorSchemeColor();

        oldColor = lastColor;
        newColor = oldColor;

        /* Set the color to be shown in the manual editor  */
        colorPicker.setColor(lastColor);
        /* Set the color to be shown in the 'old value' view */
        colorPicker.setOldCenterColor(colorPicker.getColor());

        /* Set the on the fly changed value */
        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {

            @Override
            public void onColorChanged(int color) {
                newColor = color;
                /* Get the color currently selected and set it to 'old' */
                colorPicker.setOldCenterColor(colorPicker.getColor());

                Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_COLOR_TEST", color);
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the start colour is compared, so picking other colours and returning to it counts
        // as unchanged.
        if (oldColor != newColor) {
            ColorManager.clearInstance();

            /* Restart app */

            /* Hole Intent, der unsere Activity beherbergt */
            Intent i = new Intent(this, SlitteSplashScreenActivity.class);

            // CLEAR_TASK with NEW_TASK drops the current task so the splash screen starts fresh.
            // The process is then killed so no cached state survives.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(i);

            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
