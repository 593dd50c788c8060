package com.Renrivo.android.slitte.qrscanner

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.camera.SuppliedFrames

/** The camera path of the sliding scanner: a supplied camera frame, through CameraX analysis, read as ML Kit does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrFrameScanTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val provider = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get()

    @After
    fun tearDown() {
        provider.unbindAll()
        System.clearProperty(SuppliedFrames.PROPERTY)
    }

    private fun frame(text: String?): File {
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        if (text != null) {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
            for (x in 0 until 240) for (y in 0 until 240) if (matrix[x, y]) bitmap.setPixel(80 + x, 30 + y, Color.BLACK)
        }
        return tmp.newFile().apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun scan(frame: File): List<String?> {
        System.setProperty(SuppliedFrames.PROPERTY, frame.path)
        val results = LinkedBlockingQueue<List<String?>>()
        val analysis = ImageAnalysis.Builder().build()
        analysis.setAnalyzer(Executors.newSingleThreadExecutor()) { proxy ->
            val image = InputImage.fromMediaImage(proxy.image!!, proxy.imageInfo.rotationDegrees)
            results.add(Tasks.await(BarcodeScanning.getClient().process(image)).map { it.rawValue })
            proxy.close()
        }
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle() = registry
        }
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
        return results.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun aFrameWithAQrCodeIsReadAndAPlainFrameGivesNothing() {
        assertEquals(listOf("https://chayns.example/tapp/77"), scan(frame("https://chayns.example/tapp/77")))
        assertEquals(emptyList<String>(), scan(frame(null)))
    }
}
