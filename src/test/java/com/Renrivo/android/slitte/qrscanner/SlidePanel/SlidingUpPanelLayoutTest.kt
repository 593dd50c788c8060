package com.Renrivo.android.slitte.qrscanner.SlidePanel

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlidingUpPanelLayoutTest {
    private val context = RuntimeEnvironment.getApplication()
    private val handle = View(context)
    private val layout = SlidingUpPanelLayout(context).apply {
        addView(FrameLayout(context))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(handle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60))
        })
        setDragView(handle)
    }

    private fun relayout() {
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout.layout(0, 0, 1000, 2000)
    }

    private fun drag(fromY: Float, toY: Float) {
        relayout()
        val y = floatArrayOf(fromY, (fromY + toY) / 2, toY, toY)
        val actions = intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        for (i in actions.indices) layout.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, actions[i], 500f, y[i], 0))
        relayout()
    }

    private fun handleY() = (handle.parent as View).top + 20f

    @Test
    fun dragOnTheHandleOpensAndClosesThePanel() {
        relayout()
        drag(handleY(), 300f)
        assertEquals(PanelState.EXPANDED, layout.panelState)
        assertEquals(0, (handle.parent as View).top)
        drag(handleY(), 1800f)
        assertEquals(PanelState.COLLAPSED, layout.panelState)
        layout.handleClick()
        assertEquals(PanelState.EXPANDED, layout.panelState)
    }

    @Test
    fun noSlideOutsideTheHandleOrWhileTouchOrSlidingIsOff() {
        drag(500f, 100f)
        assertEquals(PanelState.COLLAPSED, layout.panelState)
        layout.isTouchEnabled = false
        drag(handleY(), 300f)
        assertEquals(PanelState.COLLAPSED, layout.panelState)
        layout.isTouchEnabled = true
        layout.setSlidingEnabled(false)
        drag(handleY(), 300f)
        assertEquals(PanelState.COLLAPSED, layout.panelState)
    }
}
