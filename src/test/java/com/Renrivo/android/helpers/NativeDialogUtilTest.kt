package com.Renrivo.android.helpers

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.ProgressBar
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.mainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeDialogUtilTest {
    private val controller by lazy { mainScreen() }
    private val activity by lazy { controller.setup().get() }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }
    private val calls = mutableListOf<Any?>()
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun nativeDialogWithButtonAndProgressTellsOnlyAUserDismiss() {
        assertTrue(NativeDialogUtil.createAlertDialog(activity, null, "Title", "Text", true, { calls += "dismissed" }))
        val button = NativeDialogUtil.setButton(activity, "OK")
        assertEquals("OK", button.text.toString())
        NativeDialogUtil.setProgressBar(activity)
        NativeDialogUtil.addToProgressBarDialog(activity, 60, { calls += "full" })
        NativeDialogUtil.addToProgressBarDialog(activity, 40, { calls += "full" })
        idle(1200)
        assertEquals(100, bottomSheetDialog!!.findViewById<ProgressBar>(R.id.progressBar)!!.progress)
        assertEquals(listOf<Any?>("full"), calls)
        NativeDialogUtil.closeDialog()
        idle()
        NativeDialogUtil.createAlertDialog(activity, title = "Again", cancelable = true, dismissListener = { calls += "dismissed" })
        bottomSheetDialog!!.dismiss()
        idle()
        assertEquals(listOf<Any?>("full", "dismissed"), calls)
        assertTrue(!NativeDialogUtil.isDialogOpen())
        // a dialog that replaces an open one stays open, and the replaced one tells no user dismiss
        NativeDialogUtil.createAlertDialog(activity, title = "First", cancelable = true, dismissListener = { calls += "first" })
        NativeDialogUtil.createAlertDialog(activity, title = "Second", cancelable = true)
        idle()
        assertTrue(NativeDialogUtil.isDialogOpen())
        assertEquals(listOf<Any?>("full", "dismissed"), calls)
    }

    @Test
    fun lastLocationWithoutPermissionIsTheInvalidOneAndWithPermissionTheProvidersFix() {
        GPSManager.getLastLocation { calls.add(listOf(it.errorCode, it.latitude)) }
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        GPSManager.getLastLocation { calls.add(listOf(it.errorCode, it.latitude)) }
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 52.1; longitude = 7.0 })
        idle()
        assertEquals(listOf<Any?>(listOf(1, -1.0), listOf(0, 52.1)), calls)
        assertEquals(52.1, GPSManager.lastKnownLocation.latitude, 0.0)
    }
}
