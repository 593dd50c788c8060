package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.SurfaceView
import android.view.ViewGroup
import com.Renrivo.android.barcode.core.BarcodeUtils
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.data.Callback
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
import stubs.camera.SuppliedFrames
import java.io.File
import java.time.Duration

/** The bottom-sheet scanner a page opens: one answer, the code the camera sees, or "" at the timeout. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QRScannerDialogTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() {
        System.clearProperty(SuppliedFrames.PROPERTY)
    }

    private fun frame(text: String?): File {
        val bitmap = if (text != null) BarcodeUtils.createQRCode(text, 300, 300)!!
        else Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        return tmp.newFile().apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Opens the dialog with the camera seeing [frame]; returns the answers the page got within 5 s. */
    private fun answers(frame: File): List<String> {
        System.setProperty(SuppliedFrames.PROPERTY, frame.path)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val answers = ArrayList<String>()
        QRScannerDialog(activity, "Scan", null, Color.BLUE, false, QRScanCall.CameraType.AUTO, 3, Callback { answers.add(it) })
        fun find(v: android.view.View): SurfaceView? = v as? SurfaceView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val preview = find(activity.window.decorView)!!
        shadowOf(preview).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(preview.holder) }
        repeat(50) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return answers
    }

    @Test
    fun answersOnceWithTheCodeSeen() {
        assertEquals(listOf("https://chayns.example/tapp/77"), answers(frame("https://chayns.example/tapp/77")))
    }

    @Test
    fun aFrameWithoutCodeAnswersEmptyAtTheTimeout() {
        assertEquals(listOf(""), answers(frame(null)))
    }
}
