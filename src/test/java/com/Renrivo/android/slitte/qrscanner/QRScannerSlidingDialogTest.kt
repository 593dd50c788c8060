package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.web.pageCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import stubs.camera.SuppliedFrames
import stubs.server.ArHost
import stubs.server.StubServer
import java.time.Duration

/** Runs the main looper until [done] (at most 5 s). */
internal fun until(done: () -> Boolean) {
    repeat(100) {
        if (done()) return
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    fail("not reached")
}

/** The sliding scanner of the main screen: opened by its handle, it reads a code and hands it on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QRScannerSlidingDialogTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val server = StubServer(0).start()
    private val codeApi: ArHost = server.host("webapi.example")
    private lateinit var controller: ActivityController<SlitteActivity>
    private val activity get() = controller.get()
    private val panel get() = activity.slidingQRScannerLayout!!

    @Before
    fun setUp() {
        System.setProperty(ServerSetting.PROPERTY, server.base())
        SlitteApp.isEnableSlidingQrScanner = true
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        controller = mainScreen().setup()
    }

    @After
    fun tearDown() {
        SlitteApp.isEnableSlidingQrScanner = false
        controller.pause().stop().destroy()
        server.close()
        System.clearProperty(SuppliedFrames.PROPERTY)
        System.clearProperty(ServerSetting.PROPERTY)
    }

    /** Opens the scanner by its handle, the camera seeing [text] as a QR code. */
    private fun scan(text: String) {
        System.setProperty(SuppliedFrames.PROPERTY, tmp.qrFrame(text).path)
        activity.findViewById<View>(R.id.llHandle).performClick()
    }

    @Test
    fun theHandleOpensTheScannerACodeClosesItAndTheBackgroundStopsTheCamera() {
        scan("https://example.org/menu")
        until { panel.panelState == PanelState.COLLAPSED && shadowOf(activity.chaynsCodesWebView!!).lastEvaluatedJavascript != null }
        assertTrue(shadowOf(activity.chaynsCodesWebView!!).lastEvaluatedJavascript.contains("\"https://example.org/menu\""))
        assertFalse(panel.qrScannerDialog!!.isCameraStarted)

        System.clearProperty(SuppliedFrames.PROPERTY)
        activity.findViewById<View>(R.id.llHandle).performClick()
        until { panel.qrScannerDialog!!.isCameraStarted }
        assertEquals(PanelState.EXPANDED, panel.panelState)
        val preview = activity.findViewById<ViewGroup>(R.id.flCameraPreview)
        assertEquals(1, preview.childCount)
        controller.pause()
        assertEquals(0, preview.childCount)
    }

    @Test
    fun aTappCodeOfAnotherSiteOpensThatSiteAndIsTracked() {
        codeApi.codes["T1"] = """{"type":2,"code":"T1","siteId":"77890-12345","tappId":55,"locationInfo":{"locationName":"Shop"}}"""
        scan("https://chayns.cc/T1")
        val sites = { activity.supportFragmentManager.fragments.filterIsInstance<ChaynsLocationFragment>() }
        until { sites().isNotEmpty() && codeApi.tracking.isNotEmpty() }
        val site = sites().single().requireArguments()
        assertEquals("https://chayns.net/77890-12345/tapp/index/55", site.getString("INTENT_EXTRA_URL_EXTERN"))
        assertTrue(codeApi.tracking.single(), codeApi.tracking.single().contains("T1"))
    }

    @Test
    fun aRequestCodeAsksFirstThenPostsAndOpensTheUrlItIsAnswered() {
        val posted = ArrayList<String>()
        server.register("actions.example") { _, exchange, body ->
            posted.add(String(body))
            StubServer.send(exchange, 200, "application/json", String(body))
            true
        }
        val action = """{\"chaynsccAction\":{\"url\":\"https://shop.example/done\"}}"""
        codeApi.codes["R1"] = """{"type":4,"code":"R1","siteId":"${SlitteApp.siteID}","messageBefore":"Redeem?",""" +
            """"requestUrl":"https://actions.example/redeem","requestBody":"$action"}"""
        scan("https://chayns.cc/R1")
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertTrue(posted.isEmpty())
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var opened: Intent? = null
        until { opened = shadowOf(activity).nextStartedActivity; opened != null }
        assertEquals("https://shop.example/done", opened!!.dataString)
        assertEquals(1, posted.size)
    }

    @Test
    fun aPagesScanCallOpensTheScannerAndGetsTheCodeOnce() {
        val answers = ArrayList<String>()
        val page = qrPage(activity, answers)
        activity.findViewById<ViewGroup>(R.id.flFragmentContainer).addView(page)
        System.setProperty(SuppliedFrames.PROPERTY, tmp.qrFrame("https://example.org/menu").path)
        page.pageCall("scanQRCode", "{}")
        until { answers.isNotEmpty() && panel.panelState == PanelState.COLLAPSED }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf("cb({\"retVal\":{\"qrCode\":\"https://example.org/menu\"}});"), answers)
        assertEquals(null, shadowOf(activity.chaynsCodesWebView!!).lastEvaluatedJavascript)
    }

    /** The user answers the system's camera permission screen that the scanner opened last. */
    private fun answerCameraRequest(result: Int) {
        val ask = generateSequence { shadowOf(activity).nextStartedActivityForResult }.last { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
    }

    @Test
    fun refusingTheCameraShowsTheNoticeAndGrantingItStartsTheCamera() {
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        val handle = activity.findViewById<View>(R.id.llHandle)
        handle.performClick()
        until { shadowOf(activity).lastRequestedPermission != null }
        val first = shadowOf(activity).lastRequestedPermission.requestCode
        answerCameraRequest(PackageManager.PERMISSION_DENIED)
        assertTrue(activity.findViewById<View>(R.id.llNoPermission).isShown)
        assertFalse(panel.qrScannerDialog!!.isCameraStarted)

        handle.performClick()
        until { panel.panelState == PanelState.COLLAPSED }
        handle.performClick()
        until { shadowOf(activity).lastRequestedPermission.requestCode != first }
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        answerCameraRequest(PackageManager.PERMISSION_GRANTED)
        until { panel.qrScannerDialog!!.isCameraStarted }
        assertEquals(null, activity.findViewById<View>(R.id.llNoPermission))
    }
}
