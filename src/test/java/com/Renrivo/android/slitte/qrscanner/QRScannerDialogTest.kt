package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.ViewGroup
import android.webkit.ValueCallback
import com.Renrivo.android.barcode.core.BarcodeUtils
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.call.ChaynsCallsInterface
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.Renrivo.android.slitte.web.pageCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

/** A camera frame showing [text] as a QR code (a blank frame for null). */
internal fun TemporaryFolder.qrFrame(text: String?): File {
    val bitmap = if (text != null) BarcodeUtils.createQRCode(text, 300, 300)!!
    else Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    return newFile().apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

/** A page in [activity] whose QR calls reach the app's QR factory; what it is answered goes to [answers]. */
internal fun qrPage(activity: Activity, answers: MutableList<String>): ChaynsWebView {
    val web = object : ChaynsWebView(activity) {
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            answers.add(script)
        }
    }
    web.setCallsInterface(ChaynsCallsInterface(web, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
    return web
}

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

    /** Opens the dialog (by [open]) in [activity] with the camera seeing [frame]; returns the answers within 5 s. */
    private fun answers(frame: File, activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get(),
                        open: (Activity, MutableList<String>) -> Unit): List<String> {
        System.setProperty(SuppliedFrames.PROPERTY, frame.path)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val answers = ArrayList<String>()
        open(activity, answers)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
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
    fun thePagesScanCallAnswersOnceWithTheCodeSeen() {
        val answers = answers(tmp.qrFrame("https://chayns.example/tapp/77")) { activity, answers ->
            qrPage(activity, answers).pageCall("scanQRCode", """{"message":"Scan","color":"#0000ff"}""")
        }
        assertEquals(listOf("cb({\"retVal\":{\"qrCode\":\"https://chayns.example/tapp/77\"}});"), answers)
    }

    @Test
    fun afterTheSheetClosedATapReachesTheMainScreen() {
        SlitteApp.isEnableSlidingQrScanner = false
        val main = mainScreen().setup().get()
        val answers = answers(tmp.qrFrame("https://chayns.example/tapp/5"), main) { activity, answers ->
            qrPage(activity, answers).pageCall("scanQRCode", "{}")
        }
        assertEquals(1, answers.size)
        var tapped = false
        main.findViewById<ViewGroup>(R.id.flFragmentContainer).setOnTouchListener { _, _ -> tapped = true; true }
        main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160f, 240f, 0))
        assertTrue(tapped)
    }

    @Test
    fun aFrameWithoutCodeAnswersEmptyAtTheTimeout() {
        val answers = answers(tmp.qrFrame(null)) { activity, answers ->
            QRScannerDialog(activity, "Scan", null, Color.BLUE, false, QRScanCall.CameraType.AUTO, 3, Callback { answers.add(it) })
        }
        assertEquals(listOf(""), answers)
    }
}
