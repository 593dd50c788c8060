/*
 * Draws a round shutter button as an outlined ring around a filled disc, and tells a short press
 * from a held press. A press shrinks the disc and schedules a switch to video mode after 500 ms.
 * Lifting before then fires the screenshot listener. Otherwise the video start listener has
 * already fired, and lifting or cancelling fires the video end listener. onTouchEvent, the delayed
 * runnable and the animators share the touch flag, the mode flag and innerSizePct, which onDraw
 * reads to scale the disc.
 */
package com.Renrivo.android.slitte.ar

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.Renrivo.android.slitte.R

class IOSCameraButton : AppCompatButton
{

	companion object
	{
		private const val ANIMATION_DURATION = 300L
		private const val SWITCH_TO_VIDEO_DELAY = 500L
		private const val OUTER_STROKE_WIDTH = 14f
		// The disc starts at 120% of its inner radius when video mode begins, then shrinks to 85%.
		private const val SIZE_OUTER_PULSE = 1.2f
		private const val SIZE_SHRUNK = 0.85f
		private const val SIZE_INITIAL = 1f
	}

	private val insidePaint = Paint()
	private val outerPaint = Paint()

	private var innerPhotoColor = 0
	private var innerVideoColor = 0

	// Fraction of the inner radius that onDraw uses; each animator step writes it and invalidates.
	private var innerSizePct = SIZE_INITIAL
	private var touched = false
	private var isVideoMode = false

	// Runs on the UI thread only if the press lasts SWITCH_TO_VIDEO_DELAY. Removing it on release
	// or cancel is what turns a short press into a screenshot.
	private val switchToVideoModeRunnable = Runnable {
		isVideoMode = true
		onVideoStartListener?.invoke()

		setInsideColor(innerVideoColor)

		val valueAnimator = ValueAnimator.ofFloat(SIZE_OUTER_PULSE, SIZE_SHRUNK).apply {
			duration = ANIMATION_DURATION
			addUpdateListener {
				innerSizePct = it.animatedValue as Float
				invalidate()
			}
		}
		valueAnimator.start()
	}

	private var onScreenshotListener: (() -> Unit)? = null
	private var onVideoStartListener: (() -> Unit)? = null
	private var onVideoEndListener: (() -> Unit)? = null

	constructor(context: Context) : super(context)
	{
		init()
	}

	// The borderless button style is always applied, whatever style is passed in
	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = R.attr.borderlessButtonStyle) : super(context, attrs, R.attr.borderlessButtonStyle)
	{
		init()
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent): Boolean
	{
		when (event.actionMasked)
		{
			MotionEvent.ACTION_DOWN ->
			{
				touched = true
				// Long-press timer; doUpdate then animates the disc from 1.0 to 0.85.
				postDelayed(switchToVideoModeRunnable, SWITCH_TO_VIDEO_DELAY)

				doUpdate()
			}

			MotionEvent.ACTION_UP ->
			{
				touched = false
				// Removing the timer before checking the flag means a release before 500 ms never
				// enters video mode.
				removeCallbacks(switchToVideoModeRunnable)

				if (isVideoMode)
				{
					// Video end
					onVideoEndListener?.invoke()
				}
				else
				{
					// Screenshot
					onScreenshotListener?.invoke()
				}

				// Reset so the next press starts in photo mode.
				isVideoMode = false

				doUpdate()
			}

			// A cancelled gesture can end a video, but it never takes a screenshot.
			MotionEvent.ACTION_CANCEL ->
			{
				touched = false
				removeCallbacks(switchToVideoModeRunnable)

				if (isVideoMode)
				{
					// Video end
					onVideoEndListener?.invoke()
				}

				isVideoMode = false

				doUpdate()
			}
		}

		// The superclass still gets every event, so normal button click handling keeps working.
		return super.onTouchEvent(event)
	}

	override fun onDraw(canvas: Canvas)
	{
		// View.draw paints the background before onDraw, so this wipes it and leaves only the two
		// circles.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

		// Takes the larger side, so in a non-square view the circles can run past the shorter
		// side. Example: a 200x160 view gives size 200.
		val size = if (height > width)
		{
			height.toFloat()
		}
		else
		{
			width.toFloat()
		}

		// Outer circle
		val height = (height / 2).toFloat()
		val width = (width / 2).toFloat()
		// The stroke is centred on the radius, so subtracting a full stroke width leaves half a
		// stroke of margin: 200 / 2 - 14 = 86.
		val radius = (size / 2 - OUTER_STROKE_WIDTH)
		canvas.drawCircle(width, height, radius, outerPaint)

		// Inner circle
		val radiusInner = radius - OUTER_STROKE_WIDTH
		// The disc sits one stroke inside the ring: 86 - 14 = 72. That is 61.2 when pressed and
		// 86.4 at the start of the video pulse.
		canvas.drawCircle(width, height, (radiusInner * innerSizePct), insidePaint)
	}

	private fun init()
	{
		// With a software layer, the CLEAR in onDraw acts on this view's own bitmap.
		setLayerType(LAYER_TYPE_SOFTWARE, null)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			clipToOutline = false
		}

		innerPhotoColor = ContextCompat.getColor(context, R.color.ar_camera_photo)
		innerVideoColor = ContextCompat.getColor(context, R.color.ar_camera_video)
		// The ring keeps the photo color; nothing changes it later.
		setOutsideColor(innerPhotoColor)
		setInsideColor(innerPhotoColor)
	}

	private fun doUpdate()
	{
		// Resets to the photo color on every press and release, so the video color lasts only
		// while video mode is held.
		setInsideColor(innerPhotoColor)

		val valueAnimator = if (touched)
		{
			ValueAnimator.ofFloat(SIZE_INITIAL, SIZE_SHRUNK)
		}
		else
		{
			ValueAnimator.ofFloat(SIZE_SHRUNK, SIZE_INITIAL)
		}
		valueAnimator.apply {
			duration = ANIMATION_DURATION
			addUpdateListener {
				innerSizePct = it.animatedValue as Float
				invalidate()
			}
		}
		valueAnimator.start()
	}

	private fun setOutsideColor(color: Int)
	{
		outerPaint.apply {
			isAntiAlias = true
			this.color = color
			strokeWidth = OUTER_STROKE_WIDTH
			style = Paint.Style.STROKE
		}

		invalidate()
	}

	private fun setInsideColor(color: Int)
	{
		insidePaint.apply {
			isAntiAlias = true
			this.color = color
			style = Paint.Style.FILL_AND_STROKE
		}
		invalidate()
	}

	// Only one listener of each kind is held; a later call replaces the earlier one.
	fun setScreenshotListener(callback: () -> Unit)
	{
		onScreenshotListener = callback
	}

	fun setVideoStartListener(callback: () -> Unit)
	{
		onVideoStartListener = callback
	}

	fun setVideoEndListener(callback: () -> Unit)
	{
		onVideoEndListener = callback
	}
}
