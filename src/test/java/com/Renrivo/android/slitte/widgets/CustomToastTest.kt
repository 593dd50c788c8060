package com.Renrivo.android.slitte.widgets

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.action.general.ShowToast
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.mainScreen
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CustomToastTest {
    private val controller by lazy { mainScreen() }
    private val activity by lazy { controller.setup().get() }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }
    private val calls = mutableListOf<String>()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun toast() = activity.findViewById<View>(R.id.toast_container).parent as View

    private fun show(type: ShowToast.ToastTypes, bar: Boolean, permanent: Boolean = false) =
        CustomToast.getCustomToast(activity).setCustomToast("Title", "text", "more", null, type, bar, !bar, true,
            permanent, true, 2000, { calls += "link" }, { calls += "close" })

    @Test
    fun durationBarToastShowsColouredTextAndClosesAfterItsDuration() {
        show(ShowToast.ToastTypes.ERROR, bar = true)
        idle(2500)
        assertEquals("Title text", activity.findViewById<TextView>(R.id.toast_text).text.toString())
        val bg = activity.findViewById<View>(R.id.toast_container).background as GradientDrawable
        assertEquals(ContextCompat.getColor(activity, R.color.red_4), bg.color!!.defaultColor)
        assertEquals(View.INVISIBLE, toast().visibility)
        assertEquals(listOf("close"), calls)
    }

    @Test
    fun timerToastCountsDownAndLinkCallsBackBeforeClosing() {
        show(ShowToast.ToastTypes.SUCCESS, bar = false, permanent = true)
        idle(1100)
        assertEquals("1", activity.findViewById<TextView>(R.id.toast_timer).text.toString())
        CustomToast.pauseToast(activity)
        idle(3000)
        assertEquals(View.VISIBLE, toast().visibility)
        CustomToast.resumeToast(activity)
        activity.findViewById<View>(R.id.toast_link).performClick()
        idle(10)
        assertEquals(listOf("link", "close"), calls)
        assertEquals(View.INVISIBLE, toast().visibility)
    }

    @Test
    fun hidingCallBacksOnceAndALaterCloseNoMore() {
        show(ShowToast.ToastTypes.NEUTRAL, bar = true, permanent = true)
        idle(250)
        CustomToast.getCustomToast(activity).setCustomToast(null, null, null, null, callback = null, onCloseCallback = null, show = false)
        activity.findViewById<View>(R.id.toast_cancel).performClick()
        idle(10)
        assertEquals(listOf("close"), calls)
        assertEquals(View.INVISIBLE, toast().visibility)
    }
}
