package com.Renrivo.android.slitte.fragments.preference

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlittePreferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The settings screen's QR scanner choice: the sliding scanner needs the camera; refused, the old choice stays. */
@RunWith(RobolectricTestRunner::class)
class SlittePreferenceFragmentTest {
    @Test
    fun theSlidingScannerIsChosenOnlyWithTheCamera() {
        SlitteApp.isEnableSlidingQrScanner = false
        val activity = Robolectric.buildActivity(SlittePreferenceActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val text = activity.findViewById<TextView>(R.id.tvQrCodeSetting)
        val choices = activity.resources.getStringArray(R.array.qr_code_settings)
        assertEquals(choices[0], text.text)

        fun choose(which: Int) {
            activity.findViewById<View>(R.id.llQrCodeSetting).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
        }

        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        choose(1)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(choices[0], text.text)
        assertEquals(false, SlitteApp.isEnableSlidingQrScanner)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        choose(1)
        assertEquals(choices[1], text.text)
        assertEquals(true, SlitteApp.isEnableSlidingQrScanner)

        choose(0)
        assertEquals(choices[0], text.text)
        assertEquals(false, SlitteApp.isEnableSlidingQrScanner)
    }
}
