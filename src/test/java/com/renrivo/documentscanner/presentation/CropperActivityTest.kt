package com.renrivo.documentscanner.presentation

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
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

/** Waits for the use cases, which run off the main thread and answer on it. */
fun until(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

/** Confirms twice (straighten, then accept) and returns the straightened JPEG's path. */
fun cropAndAccept(activity: Activity): String {
    val result = activity.findViewById<View>(R.id.cropResultPreview)
    activity.findViewById<View>(R.id.confirm).performClick()
    until { result.visibility == View.VISIBLE }
    activity.findViewById<View>(R.id.confirm).performClick()
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    return shadowOf(activity).resultIntent.getStringExtra(CropperActivity.EXTRA_RESULT_PATH)!!
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropperActivityTest {

    private fun launch(path: String) = Robolectric.buildActivity(
        CropperActivity::class.java,
        CropperActivity.intent(RuntimeEnvironment.getApplication(), path)
    ).setup().get()

    private fun touch(view: View, action: Int, x: Double, y: Double) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x.toFloat(), y.toFloat(), 0))
    }

    @Test
    fun userMovesACornerAndStepsBack() {
        val file = File.createTempFile("photo", ".png")
        file.outputStream().use { photo(*SHEET).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = launch(file.path)
        val hud = activity.findViewById<PaperRectangle>(R.id.cropHud)
        until { runCatching { hud.corners }.isSuccess }
        // the photo is shown centred and scaled to fit; drag its top-left corner past the view's
        val scale = minOf(hud.width / 400.0, hud.height / 300.0)
        val tl = hud.corners.tl
        touch(hud, MotionEvent.ACTION_DOWN, (hud.width - 400 * scale) / 2 + tl.x * scale, (hud.height - 300 * scale) / 2 + tl.y * scale)
        touch(hud, MotionEvent.ACTION_MOVE, 0.0, 0.0)
        touch(hud, MotionEvent.ACTION_UP, 0.0, 0.0)
        assertEquals(0.0, hud.corners.tl.x, 0.0)
        assertEquals(0.0, hud.corners.tl.y, 0.0)

        val result = activity.findViewById<View>(R.id.cropResultPreview)
        activity.findViewById<View>(R.id.confirm).performClick()
        until { result.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.close).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cropWrap).visibility)
        assertEquals(View.GONE, result.visibility)

        // wider than the sheet found (312): the top edge now runs from (0,0)
        val saved = android.graphics.BitmapFactory.decodeStream(File(cropAndAccept(activity)).inputStream())
        assertEquals(337.0, saved.width.toDouble(), 8.0)
    }

    @Test
    fun closeOrNoPhotoCancels() {
        val file = File.createTempFile("photo", ".png")
        file.outputStream().use { photo(*SHEET).compress(Bitmap.CompressFormat.PNG, 100, it) }
        for (activity in listOf(launch(""), launch(file.path).apply { findViewById<View>(R.id.close).performClick() })) {
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
    }
}
