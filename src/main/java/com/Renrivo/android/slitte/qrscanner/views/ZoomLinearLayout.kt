package com.Renrivo.android.slitte.qrscanner.views

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * Scales its single child view with an animation. With zero or several children, scaling has no
 * visible effect.
 */
class ZoomLinearLayout : LinearLayout {

    private val child: View?
        get() = if (childCount == 1) getChildAt(0) else null

    private var scale = MIN_ZOOM


    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    fun init() {
        // Set initial zoom if child exists
        if (childCount == 1) {
            applyScale(scale)
        }
    }

    /**
     * Scales child-view to the given zoom factor (1 = default zoom)
     *
     * @param newScale - the desired zoom (allowed values between {@link MIN_ZOOM} and {@link MAX_ZOOM})
     * @returns False if the zoom is out of range, otherwise true
     */
    fun scale(newScale: Float): Boolean {
        // The range is inclusive, from 1 to 10. A value outside it leaves the current zoom
        // unchanged.
        if (newScale !in MIN_ZOOM..MAX_ZOOM) return false
        if (newScale == scale) return true

        // Animate scale
        val oldScale = scale
        // scale holds the target, not the value currently shown. The equality check and the start
        // of the next animation both use the target.
        scale = newScale
        ValueAnimator.ofFloat(oldScale, newScale).apply {
            // The animation always lasts 500 ms, whatever the distance between the old and new
            // zoom.
            duration = 500
            addUpdateListener { animation ->
                applyScale(animation.animatedValue as Float)
            }
        }.start()
        return true
    }

    /**
     * Applies the given scale-factor to the child view
     */
    private fun applyScale(factor: Float) {
        child?.scaleX = factor
        child?.scaleY = factor
    }

    companion object {
        private const val MIN_ZOOM = 1F
        private const val MAX_ZOOM = 10F
        private val TAG: String = ZoomLinearLayout::class.java.name
    }
}
