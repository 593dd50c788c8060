/*
 * Finds a paper sheet's outline in a bitmap and returns the bitmap with its four corners, or with
 * null corners if none qualifies. run builds an edge map (grayscale, opening and closing with a
 * shared 9x9 kernel, Canny, adaptive threshold), collects contours and sorts them largest first.
 * getCorners then accepts the first convex quadrilateral among the few largest, ordered by
 * sortPoints. Any thrown error becomes Left(Failure).
 */
package com.renrivo.documentscanner.domain

import android.graphics.Bitmap
import com.renrivo.documentscanner.data.Corners
import com.renrivo.documentscanner.support.Either
import com.renrivo.documentscanner.support.Left
import com.renrivo.documentscanner.support.Right
import org.opencv.android.Utils.bitmapToMat
import org.opencv.android.Utils.matToBitmap
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C
import org.opencv.imgproc.Imgproc.CHAIN_APPROX_NONE
import org.opencv.imgproc.Imgproc.COLOR_BGR2GRAY
import org.opencv.imgproc.Imgproc.Canny
import org.opencv.imgproc.Imgproc.MORPH_CLOSE
import org.opencv.imgproc.Imgproc.MORPH_OPEN
import org.opencv.imgproc.Imgproc.MORPH_RECT
import org.opencv.imgproc.Imgproc.RETR_TREE
import org.opencv.imgproc.Imgproc.THRESH_BINARY_INV
import org.opencv.imgproc.Imgproc.adaptiveThreshold
import org.opencv.imgproc.Imgproc.approxPolyDP
import org.opencv.imgproc.Imgproc.arcLength
import org.opencv.imgproc.Imgproc.contourArea
import org.opencv.imgproc.Imgproc.cvtColor
import org.opencv.imgproc.Imgproc.findContours
import org.opencv.imgproc.Imgproc.getStructuringElement
import org.opencv.imgproc.Imgproc.isContourConvex
import org.opencv.imgproc.Imgproc.morphologyEx

class FindPaperSheetContours : UseCase<FindPaperSheetContours.Params, Pair<Bitmap, Corners?>>() {

    private val kernel: Mat by lazy { getStructuringElement(MORPH_RECT, Size(9.0, 9.0)) }

    class Params(val bitmap: Bitmap, val returnOriginalMat: Boolean = false)

    override suspend fun run(params: Params): Either<Failure, Pair<Bitmap, Corners?>> {
        return try {
            val mat = Mat()
            val filledMat = Mat()
            bitmapToMat(params.bitmap, mat)
            cvtColor(mat, filledMat, COLOR_BGR2GRAY)
            morphologyEx(filledMat, filledMat, MORPH_OPEN, kernel)
            morphologyEx(filledMat, filledMat, MORPH_CLOSE, kernel)
            Canny(filledMat, filledMat, 20.0, 130.0)
            adaptiveThreshold(
                filledMat,
                filledMat,
                255.0,
                ADAPTIVE_THRESH_GAUSSIAN_C,
                THRESH_BINARY_INV,
                11,
                2.0
            )
            val contours = ArrayList<MatOfPoint>()
            val hierarchy = Mat()
            findContours(filledMat, contours, hierarchy, RETR_TREE, CHAIN_APPROX_NONE)
            hierarchy.release()
            filledMat.release()

            if (params.returnOriginalMat) {
                matToBitmap(mat, params.bitmap)
            } else {
                params.bitmap.recycle()
            }

            if (contours.size > 1) {
                contours.sortByDescending { contourArea(it) }
            }
            // The size is read before release because Corners stores it and getCorners scales its
            // minimum outline by it.
            val originalMatSize = mat.size()
            mat.release()
            val corners: Corners? = getCorners(contours, originalMatSize)
            contours.forEach { it.release() }
            val result: Pair<Bitmap, Corners?>? =
                when {
                    contours.firstOrNull() == null -> null
                    else -> params.bitmap to corners
                }
            // With no contours, result is null and the bitmap is returned with null corners, so an
            // empty edge map still yields Right.
            Right(result ?: params.bitmap to null)
        } catch (it: Throwable) {
            Left(Failure(it))
        }
    }

    private fun getCorners(
        contours: ArrayList<MatOfPoint>,
        originalMatSize: Size
    ): Corners? {
        // maxContours is the last index tried: with 3 contours it is 2, with 9 it is 4, so at most
        // the five largest are examined; with none the loop never runs.
        val maxContours = when {
            contours.size <= 5 -> contours.size - 1
            else -> 4
        }
        for (i in contours.indices) {
            if (i < 0 || i > maxContours) {
                return null
            }
            val correspondingContour = contours[i]
            val contour2f = MatOfPoint2f(*correspondingContour.toArray())
            val perimeter = arcLength(contour2f, true)
            val approx2f = MatOfPoint2f()
            // The tolerance is a tenth of the closed perimeter; for example, a contour 800 px
            // around may deviate 80 px from its simplified polygon.
            approxPolyDP(contour2f, approx2f, 0.1 * perimeter, true)
            val points = approx2f.toArray()
            val approx: List<Point> = points.asList()
            val convex = MatOfPoint()
            // The Java isContourConvex takes a MatOfPoint, so the float polygon is converted to
            // 32-bit integer points.
            approx2f.convertTo(convex, CvType.CV_32S)
            if (approx.size == 4 && isContourConvex(convex)) {
                // toSet drops duplicates when one vertex wins two of the sum or difference tests,
                // and such a degenerate result is rejected.
                val sortedPoints = sortPoints(approx).toSet().toList()
                if (sortedPoints.size != 4) {
                    return null
                }
                val corners: Corners = Corners(sortedPoints, originalMatSize)
                // The first convex quadrilateral decides the result: for a 1000x2000 image its
                // outline must exceed 2,000,000 / 5000 = 400, otherwise null is returned without
                // trying smaller contours.
                return if (corners.outline > originalMatSize.width * originalMatSize.height / 5000) {
                    corners
                } else {
                    null
                }
            }
        }
        return null
    }

    private fun sortPoints(points: List<Point>): List<Point> {
        // Top-left has the smallest x+y and bottom-right the largest; top-right has the smallest
        // y-x and bottom-left the largest, with y growing downward.
        val tl = points.minByOrNull { it.x + it.y } ?: Point()
        val tr = points.minByOrNull { it.y - it.x } ?: Point()
        val br = points.maxByOrNull { it.x + it.y } ?: Point()
        val bl = points.maxByOrNull { it.y - it.x } ?: Point()
        return listOf(tl, tr, br, bl)
    }
}
