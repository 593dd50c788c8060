package com.renrivo.documentscanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.renrivo.documentscanner.data.Corners
import com.renrivo.documentscanner.data.OpenCVLoader
import com.renrivo.documentscanner.data.OpenCvStatus
import com.renrivo.documentscanner.domain.FindPaperSheetContours
import com.renrivo.documentscanner.domain.PerspectiveTransform
import com.renrivo.documentscanner.support.Left
import com.renrivo.documentscanner.support.Right
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** A photo 400x300: dark background, a light filled polygon through the given points. */
fun photo(vararg xy: Float): Bitmap {
    val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(40, 40, 40))
    val path = Path().apply {
        moveTo(xy[0], xy[1])
        for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
        close()
    }
    canvas.drawPath(path, Paint().apply { color = Color.rgb(235, 235, 225) })
    return bitmap
}

val SHEET = floatArrayOf(60f, 40f, 330f, 60f, 350f, 260f, 40f, 240f)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentScannerTest {

    @Before
    fun loadOpenCv() {
        var status: OpenCvStatus? = null
        OpenCVLoader(RuntimeEnvironment.getApplication()).load { status = it }
        assertEquals(OpenCvStatus.LOADED, status)
    }

    private fun find(bitmap: Bitmap) =
        runBlocking { FindPaperSheetContours().run(FindPaperSheetContours.Params(bitmap, true)) }

    @Test
    fun findsTheFourCornersOfTheSheet() {
        val corners = (find(photo(*SHEET)) as Right).value.second!!
        corners.points.forEachIndexed { i, p ->
            val dx = p.x - SHEET[2 * i]
            val dy = p.y - SHEET[2 * i + 1]
            assertTrue("corner $i at $p", dx * dx + dy * dy < 10.0 * 10.0)
        }
        assertEquals(400.0, corners.size.width, 0.0)
        assertEquals(300.0, corners.size.height, 0.0)
    }

    @Test
    fun noSheetGivesThePhotoWithoutCorners() {
        val triangle = photo(200f, 30f, 350f, 270f, 50f, 270f)
        val plain = photo(0f, 0f, 0f, 0f, 0f, 0f)
        for (bitmap in listOf(triangle, plain)) {
            val found = (find(bitmap) as Right).value
            assertTrue(found.first === bitmap)
            assertNull(found.second)
        }
        val recycled = photo(*SHEET).apply { recycle() }
        assertTrue(find(recycled) is Left)
    }

    @Test
    fun perspectiveTransformStraightensTheSheet() {
        val sheet = SHEET.toList().chunked(2).map { Point(it[0].toDouble(), it[1].toDouble()) }
        // corners given out of order: the use case sorts them
        val corners = Corners(listOf(sheet[2], sheet[0], sheet[3], sheet[1]), org.opencv.core.Size(400.0, 300.0))
        val result = runBlocking {
            PerspectiveTransform().run(PerspectiveTransform.Params(photo(*SHEET), corners))
        }
        val straight = (result as Right).value
        // widths 270.7 / 310.0, heights 200.0 / 200.2
        assertEquals(310, straight.width)
        assertEquals(200, straight.height)
        for ((x, y) in listOf(5 to 5, 300 to 5, 300 to 190, 5 to 190, 155 to 100)) {
            assertTrue("light at $x,$y", Color.red(straight.getPixel(x, y)) > 200)
        }
    }
}
