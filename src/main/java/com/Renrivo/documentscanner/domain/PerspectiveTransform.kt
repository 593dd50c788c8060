package com.renrivo.documentscanner.domain

import java.util.Collections
import org.opencv.core.Point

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
