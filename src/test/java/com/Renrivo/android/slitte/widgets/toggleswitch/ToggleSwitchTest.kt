package com.Renrivo.android.slitte.widgets.toggleswitch

import android.view.View
import com.Renrivo.android.slitte.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToggleSwitchTest {
    @Test
    fun checkingAnEntryUnchecksThePreviousOne() {
        val calls = mutableListOf<String>()
        val switch = ToggleSwitch(RuntimeEnvironment.getApplication())
        switch.setView(R.layout.qrscanner_switch_item_layout, 3,
            object : ToggleSwitchButton.ToggleSwitchButtonDecorator {
                override fun decorate(toggleSwitchButton: ToggleSwitchButton, view: View, position: Int) {
                    calls += "decorate $position"
                }
            },
            object : ToggleSwitchButton.ViewDecorator {
                override fun decorate(view: View, position: Int) { calls += "checked $position" }
            },
            object : ToggleSwitchButton.ViewDecorator {
                override fun decorate(view: View, position: Int) { calls += "unchecked $position" }
            })
        switch.checkedPosition = 0
        switch.getChildAt(2).findViewById<View>(R.id.clickable_wrapper).performClick()
        switch.checkedPosition = 2
        assertEquals(2, switch.checkedPosition)
        assertEquals(listOf("decorate 0", "decorate 1", "decorate 2", "checked 0", "unchecked 0", "checked 2"), calls)
    }
}
