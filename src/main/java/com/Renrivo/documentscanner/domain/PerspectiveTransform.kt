package com.renrivo.documentscanner.domain

import android.graphics.Bitmap
import com.renrivo.documentscanner.data.Corners
import com.renrivo.documentscanner.support.Either
import com.renrivo.documentscanner.support.Left
import com.renrivo.documentscanner.support.Right
import java.util.Collections
import kotlin.math.hypot
import kotlin.math.max
import org.opencv.android.Utils.bitmapToMat
import org.opencv.android.Utils.matToBitmap
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc.getPerspectiveTransform
import org.opencv.imgproc.Imgproc.warpPerspective

/**
 * Cuts the sheet inside the corners out of the photo and straightens it into a rectangle as wide as
 * its longer horizontal edge and as high as its longer vertical edge.
 */
class PerspectiveTransform : UseCase<PerspectiveTransform.Params, Bitmap>() {

    class Params(val bitmap: Bitmap, val corners: Corners)

    override suspend fun run(params: Params): Either<Failure, Bitmap> {
        return try {
            val (tl, tr, br, bl) = sortPoints(params.corners.points.toTypedArray())
            val width = max(distance(tl, tr), distance(bl, br))
            val height = max(distance(tl, bl), distance(tr, br))
            val source = Mat()
            bitmapToMat(params.bitmap, source)
            val transform = getPerspectiveTransform(
                MatOfPoint2f(tl, tr, br, bl),
                MatOfPoint2f(Point(0.0, 0.0), Point(width, 0.0), Point(width, height), Point(0.0, height))
            )
            val straightened = Mat()
            warpPerspective(source, straightened, transform, Size(width, height))
            val result =
                Bitmap.createBitmap(straightened.cols(), straightened.rows(), Bitmap.Config.ARGB_8888)
            matToBitmap(straightened, result)
            listOf(source, transform, straightened).forEach { it.release() }
            Right(result)
        } catch (it: Throwable) {
            Left(Failure(it))
        }
    }

    private fun distance(a: Point, b: Point): Double = hypot(a.x - b.x, a.y - b.y)
}

/**
 * Returns tl, tr, br, bl, the order Corners expects. An empty input throws, and one point can fill
 * two slots.
 */
private fun sortPoints(src: Array<Point>): Array<Point> {
    val srcPoints = src.toList()

    val result = arrayOfNulls<Point>(4)

    val sumComparator = Comparator<Point> { lhs, rhs -> (lhs.y + lhs.x).compareTo(rhs.y + rhs.x) }
    val diffComparator = Comparator<Point> { lhs, rhs -> (lhs.y - lhs.x).compareTo(rhs.y - rhs.x) }

    result[0] = Collections.min(srcPoints, sumComparator) // Upper left has the minimal sum
    result[2] = Collections.max(srcPoints, sumComparator) // Lower right has the maximal sum
    result[1] = Collections.min(srcPoints, diffComparator) // Upper right has the minimal difference
    result[3] = Collections.max(srcPoints, diffComparator) // Lower left has the maximal difference

    return result.filterNotNull().toTypedArray()
}
