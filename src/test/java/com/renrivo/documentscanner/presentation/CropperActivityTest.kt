package com.renrivo.documentscanner.presentation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import com.renrivo.documentscanner.R
import com.renrivo.documentscanner.SHEET
import com.renrivo.documentscanner.photo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropperActivityTest {

    private fun until(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    private fun launch(path: String?) = Robolectric.buildActivity(
        CropperActivity::class.java,
        CropperActivity.intent(RuntimeEnvironment.getApplication(), path ?: "")
    ).setup().get()

    @Test
    fun cropsTheSheetOutOfThePhoto() {
        val file = File.createTempFile("photo", ".png")
        file.outputStream().use { photo(*SHEET).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = launch(file.path)
        val hud = activity.findViewById<PaperRectangle>(R.id.cropHud)
        until { runCatching { hud.corners }.isSuccess }
        assertEquals(60.0, hud.corners.tl.x, 10.0)
        assertEquals(260.0, hud.corners.br.y, 10.0)

        activity.findViewById<View>(R.id.confirm).performClick()
        val result = activity.findViewById<View>(R.id.cropResultPreview)
        until { result.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cropWrap).visibility)
        activity.findViewById<View>(R.id.close).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cropWrap).visibility)
        activity.findViewById<View>(R.id.confirm).performClick()
        until { result.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.confirm).performClick()

        assertTrue(activity.isFinishing)
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        val saved = File(shadow.resultIntent.getStringExtra(CropperActivity.EXTRA_RESULT_PATH)!!).inputStream()
            .use { BitmapFactory.decodeStream(it) }
        // the sheet found is a few pixels larger than the 310x200 one drawn
        assertEquals(310.0, saved.width.toDouble(), 10.0)
        assertEquals(200.0, saved.height.toDouble(), 10.0)
    }

    @Test
    fun noPhotoCancels() {
        val activity = launch(null)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
