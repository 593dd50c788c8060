package com.Renrivo.android.slitte.qrgenerator

import android.graphics.BitmapFactory
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.Preferences
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QRGeneratorHelperTest {
    private val server = StubServer(0).start().also { System.setProperty(ServerSetting.PROPERTY, it.base()) }
    private val file = File(FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.chaynsPseudoQR, "pseudoqr.png"))

    @After
    fun tearDown() {
        System.clearProperty(ServerSetting.PROPERTY)
        server.close()
    }

    private fun savedFor(name: String): String? {
        QRGeneratorHelper.savePseudoQRWithUserName(name)
        val until = System.currentTimeMillis() + 10_000
        while (Preferences.getPreference(SlitteApp.appContext, "PREFERENCE_PSEUDO_QR_NAME", null) != name) {
            if (System.currentTimeMillis() > until) return null
            Thread.sleep(50)
        }
        val bytes = file.readBytes()
        val image = InputImage.fromBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), 0)
        return BarcodeScanning.getClient().process(image).result.single().rawValue
    }

    @Test
    fun thePseudoQrIsWrittenForANameReplacedForANewOneAndDeleted() {
        assertEquals("Ann Lee", savedFor("Ann Lee"))
        assertEquals("Bob (2)", savedFor("Bob (2)"))
        QRGeneratorHelper.deletePseudoQR()
        assertFalse(file.exists())
        assertNull(Preferences.getPreference(SlitteApp.appContext, "PREFERENCE_PSEUDO_QR_NAME", null))
    }
}
