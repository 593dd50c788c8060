package com.Renrivo.android.slitte.qrscanner

import android.app.Activity
import android.provider.Settings
import android.widget.Button
import com.Renrivo.android.slitte.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScannerErrorNoPermissionTest {
    @Test
    fun theButtonOpensTheAppsSettings() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = QrScannerErrorNoPermission(activity, null)
        view.findViewById<Button>(R.id.btGoSettings).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:" + activity.packageName, intent.dataString)
    }
}
