package com.renrivo.documentscanner.presentation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.renrivo.documentscanner.data.Corners
import kotlin.math.hypot
import kotlin.math.min
import org.opencv.core.Point
import org.opencv.core.Size

/**
 * The frame of the crop screen: draws the sheet's four corners over the photo, which the preview
 * below shows centred and scaled to fit, and lets the user drag each corner.
 */
class PaperRectangle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0, 150, 255)
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
    }
    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 150, 255) }
    private val radius = 12 * resources.displayMetrics.density

    /** Corners in photo pixels, in the order tl, tr, br, bl. */
    private var points: MutableList<Point> = mutableListOf()
    private var imageSize = Size()
    private var dragged: Point? = null

    fun onCorners(corners: Corners) {
        points = corners.points.take(4).map { it.clone() }.toMutableList()
        imageSize = corners.size
        invalidate()
    }

    /** The corners as the user left them, in photo pixels. */
    val corners: Corners
        get() = Corners(points.map { it.clone() }, imageSize)

    private val scale: Double
        get() = min(width / imageSize.width, height / imageSize.height)

    private fun toView(p: Point) = Point(
        (width - imageSize.width * scale) / 2 + p.x * scale,
        (height - imageSize.height * scale) / 2 + p.y * scale
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.size < 4 || imageSize.area() <= 0) return
        val shown = points.map { toView(it) }
        val path = Path()
        shown.forEachIndexed { i, p ->
            if (i == 0) path.moveTo(p.x.toFloat(), p.y.toFloat()) else path.lineTo(p.x.toFloat(), p.y.toFloat())
        }
        path.close()
        canvas.drawPath(path, linePaint)
        shown.forEach { canvas.drawCircle(it.x.toFloat(), it.y.toFloat(), radius, cornerPaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (points.size < 4 || imageSize.area() <= 0) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> dragged = points.firstOrNull {
                val p = toView(it)
                hypot(p.x - event.x, p.y - event.y) <= 3 * radius
            }
            MotionEvent.ACTION_MOVE -> dragged?.let {
                val shown = toView(Point(0.0, 0.0))
                it.x = ((event.x - shown.x) / scale).coerceIn(0.0, imageSize.width)
                it.y = ((event.y - shown.y) / scale).coerceIn(0.0, imageSize.height)
                invalidate()
            }
            else -> dragged = null
        }
        return dragged != null
    }
}
