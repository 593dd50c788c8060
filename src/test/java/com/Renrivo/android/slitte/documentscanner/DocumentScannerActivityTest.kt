package com.Renrivo.android.slitte.documentscanner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.renrivo.documentscanner.SHEET
import com.renrivo.documentscanner.photo
import com.renrivo.documentscanner.presentation.CropperActivity
import com.renrivo.documentscanner.presentation.cropAndAccept
import com.renrivo.documentscanner.presentation.until
import java.io.File
import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.ScanDocumentCall
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import stubs.server.LoginHost
import stubs.server.StubServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentScannerActivityTest {

    @Before
    fun forgetOtherTestsCacheDir() {
        // FileProvider keeps the folders it resolved in a static cache; each test has its own cache dir
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun photoOfASheetComesBackStraightened() {
        val scanner = Robolectric.buildActivity(DocumentScannerActivity::class.java).setup().get()
        val camera = shadowOf(scanner).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // the camera app writes the photo where the uri points (res/xml/documentscanner_paths.xml)
        assertEquals("/documentscanner/photo.jpg", output.path)
        File(scanner.cacheDir, "documentscanner/photo.jpg").outputStream()
            .use { photo(*SHEET).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, null)

        val crop = shadowOf(scanner).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropperActivity::class.java, crop.intent).setup().get()
        val hud = cropper.findViewById<com.renrivo.documentscanner.presentation.PaperRectangle>(
            com.renrivo.documentscanner.R.id.cropHud
        )
        until { runCatching { hud.corners }.isSuccess }
        for ((i, p) in hud.corners.points.withIndex()) {
            assertEquals(SHEET[2 * i].toDouble(), p.x, 10.0)
            assertEquals(SHEET[2 * i + 1].toDouble(), p.y, 10.0)
        }
        val path = cropAndAccept(cropper)
        shadowOf(scanner).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).resultIntent)

        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals(path, shadowOf(scanner).resultIntent.getStringExtra(CropperActivity.EXTRA_RESULT_PATH))
        // the sheet found is a few pixels larger than the 310x200 one drawn
        val saved = File(path).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(310.0, saved.width.toDouble(), 10.0)
        assertEquals(200.0, saved.height.toDouble(), 10.0)
    }

    @Test
    fun cancelledPhotoCancelsTheScan() {
        val scanner = Robolectric.buildActivity(DocumentScannerActivity::class.java).setup().get()
        val camera = shadowOf(scanner).nextStartedActivityForResult
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
    }

    @Test
    fun scanFromThePageIsUploadedAndTheAnswerGoesBack() {
        val server = StubServer(0).start()
        System.setProperty(ServerSetting.PROPERTY, server.base())
        try {
            val page = Robolectric.buildActivity(BaseFragmentActivity::class.java).setup().get()
            val export = Gson().fromJson("{\"uploadUrl\":\"https://upload.appvendor.example/v2/upload\",\"fileName\":\"letter.jpg\"}",
                ScanDocumentCall.DirectExport::class.java)
            val answers = mutableListOf<String?>()
            DocumentScannerActivity.launchWithUpload(page, ChaynsWebView(page), false, export) { answers.add(it) }
            val started = shadowOf(page).nextStartedActivityForResult
            assertEquals(DocumentScannerActivity.REQUEST_UPLOAD, started.requestCode)
            // the scanner hands back its page (the crop screen saved it), renamed as the page asked
            val scanner = Robolectric.buildActivity(DocumentScannerActivity::class.java, started.intent).setup().get()
            val scan = File(scanner.cacheDir, "scan_1.jpg").apply { writeText("jpeg-bytes") }
            shadowOf(scanner).receiveResult(shadowOf(scanner).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            shadowOf(scanner).receiveResult(shadowOf(scanner).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                android.content.Intent().putExtra(CropperActivity.EXTRA_RESULT_PATH, scan.path))
            shadowOf(page).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            until { answers.isNotEmpty() }
            assertEquals("{\"files\":[\"letter.jpg\"]}", answers[0])
            assertEquals("jpeg-bytes", String(server.host<LoginHost>("upload.appvendor.example").uploads["letter.jpg"]!!))
            // a cancelled scan answers the page with nothing
            DocumentScannerActivity.launchWithUpload(page, ChaynsWebView(page), true, null) { answers.add(it) }
            shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(2, answers.size)
            assertNull(answers[1])
        } finally {
            server.close()
        }
    }
}
