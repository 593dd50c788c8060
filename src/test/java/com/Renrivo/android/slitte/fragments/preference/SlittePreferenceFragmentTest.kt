package com.Renrivo.android.slitte.fragments.preference

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.qrscanner.qrFrame
import com.Renrivo.android.slitte.qrscanner.qrPage
import com.Renrivo.android.slitte.qrscanner.until
import com.Renrivo.android.slitte.web.pageCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import stubs.camera.SuppliedFrames

/** The settings screen's QR scanner choice: the sliding scanner needs the camera; refused, the old choice stays. */
@RunWith(RobolectricTestRunner::class)
class SlittePreferenceFragmentTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() {
        SlitteApp.isEnableSlidingQrScanner = false
        System.clearProperty(SuppliedFrames.PROPERTY)
    }

    private fun choose(activity: Activity, which: Int) {
        activity.findViewById<View>(R.id.llQrCodeSetting).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
    }

    @Test
    fun theSlidingScannerIsChosenOnlyWithTheCamera() {
        SlitteApp.isEnableSlidingQrScanner = false
        val activity = Robolectric.buildActivity(SlittePreferenceActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val text = activity.findViewById<TextView>(R.id.tvQrCodeSetting)
        val choices = activity.resources.getStringArray(R.array.qr_code_settings)
        assertEquals(choices[0], text.text)

        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        choose(activity, 1)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(choices[0], text.text)
        assertEquals(false, SlitteApp.isEnableSlidingQrScanner)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        choose(activity, 1)
        assertEquals(choices[1], text.text)
        assertEquals(true, SlitteApp.isEnableSlidingQrScanner)

        choose(activity, 0)
        assertEquals(choices[0], text.text)
        assertEquals(false, SlitteApp.isEnableSlidingQrScanner)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun afterChoosingTheSlidingScannerThePagesNextScanOpensItAndIsAnswered() {
        SlitteApp.isEnableSlidingQrScanner = false
        val main = mainScreen().setup()
        shadowOf(main.get().application).grantPermissions(Manifest.permission.CAMERA)
        val answers = ArrayList<String>()
        val page = qrPage(main.get(), answers)
        main.get().findViewById<ViewGroup>(R.id.flFragmentContainer).addView(page)
        page.pageCall("openSettingsActivity", null)
        val settings = Robolectric.buildActivity(SlittePreferenceActivity::class.java, shadowOf(main.get()).nextStartedActivity)
        main.pause().stop()
        settings.setup()
        shadowOf(Looper.getMainLooper()).idle()
        choose(settings.get(), 1)
        settings.get().finish()
        settings.pause().stop().destroy()
        main.restart().resume()

        answers.clear()
        System.setProperty(SuppliedFrames.PROPERTY, tmp.qrFrame("https://example.org/menu").path)
        page.pageCall("scanQRCode", "{}")
        until { answers.isNotEmpty() }
        assertEquals(listOf("cb({\"retVal\":{\"qrCode\":\"https://example.org/menu\"}});"), answers)
    }
}
