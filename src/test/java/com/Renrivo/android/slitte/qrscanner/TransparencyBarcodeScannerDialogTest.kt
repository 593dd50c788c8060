package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.os.Looper
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.web.pageCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.camera.SuppliedFrames
import stubs.server.StubServer
import java.time.Duration

/** The page's see-through scan in the main screen: the camera behind the page hands on each new code. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransparencyBarcodeScannerDialogTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val server = StubServer(0).start()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(SuppliedFrames.PROPERTY)
        System.clearProperty(ServerSetting.PROPERTY)
    }

    @Test
    fun aPagesTransparentScanHandsOnEachNewCodeUntilItStops() {
        System.setProperty(ServerSetting.PROPERTY, server.base())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val controller = mainScreen().setup()
        val answers = ArrayList<String>()
        val page = qrPage(controller.get(), answers)
        System.setProperty(SuppliedFrames.PROPERTY, tmp.qrFrame("A-1").path)
        page.pageCall("transparencyBarcodeScan", "{}")
        repeat(60) {
            if (answers.isEmpty()) Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        page.pageCall("transparencyBarcodeScan", """{"stopCameraPreview":true}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("cb({\"retVal\":{\"code\":\"A-1\",\"format\":\"QR_CODE\"}});"), answers)
        assertFalse(TransparencyBarcodeScannerDialog.instance!!.isCameraStarted)
        controller.pause().stop().destroy()
    }
}
