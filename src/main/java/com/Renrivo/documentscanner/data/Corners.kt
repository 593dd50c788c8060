/*
 * Holds the four corner points of a detected sheet together with the size of the image they came
 * from, and moves both through Android parcels as ten doubles. FindPaperSheetContours builds it
 * from points already ordered top-left, top-right, bottom-right, bottom-left, and compares outline
 * with the image size to reject quadrilaterals that are too small.
 */
package com.renrivo.documentscanner.data

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import org.opencv.core.Point
import org.opencv.core.Size

data class Corners(
    val points: List<Point>,
    val size: Size
) : Parcelable {

    /**
     * Entries 0 to 3 are read as tl, tr, br, bl, so points must hold at least four entries or
     * construction throws.
     */
    val tl: Point = points[0]
    val tr: Point = points[1]
    val br: Point = points[2]
    val bl: Point = points[3]

    /**
     * Sum of the four side lengths; for tl(0,0), tr(3,0), br(3,4), bl(0,4) it is 3+3+4+4 = 14.
     */
    val outline: Double
        get() = (
                distanceBetweenPoints(tl, tr)
                        + distanceBetweenPoints(bl, br)
                        + distanceBetweenPoints(tl, bl)
                        + distanceBetweenPoints(tr, br)
                )

    private fun distanceBetweenPoints(point1: Point, point2: Point): Double {
        // Max minus min is the absolute difference on each axis, so this is the plain Euclidean
        // distance.
        return sqrt(
            (max(point1.x, point2.x) - min(point1.x, point2.x)).pow(2.0) +
                    (max(point1.y, point2.y) - min(point1.y, point2.y)).pow(2.0)
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads in exactly the order writeToParcel writes: four x,y pairs, then width and height.
     */
    constructor(parcel: Parcel) : this(
        listOf(
            Point(parcel.readDouble(), parcel.readDouble()),
            Point(parcel.readDouble(), parcel.readDouble()),
            Point(parcel.readDouble(), parcel.readDouble()),
            Point(parcel.readDouble(), parcel.readDouble())
        ),
        Size(parcel.readDouble(), parcel.readDouble())
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeDouble(tl.x)
            writeDouble(tl.y)
            writeDouble(tr.x)
            writeDouble(tr.y)
            writeDouble(br.x)
            writeDouble(br.y)
            writeDouble(bl.x)
            writeDouble(bl.y)
            writeDouble(size.width)
            writeDouble(size.height)
        }
    }

    companion object CREATOR : Parcelable.Creator<Corners> {
        /**
         * Any read failure is printed and yields null instead of throwing.
         */
        override fun createFromParcel(parcel: Parcel): Corners? {
            return try {
                Corners(parcel)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        override fun newArray(size: Int): Array<Corners?> {
            return arrayOfNulls(size)
        }
    }
}
