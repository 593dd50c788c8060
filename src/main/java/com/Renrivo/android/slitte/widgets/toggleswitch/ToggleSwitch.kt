package com.Renrivo.android.slitte.widgets.toggleswitch

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A row of equally wide entries of which one is checked. [setView] builds the entries from one layout;
 * checking an entry (by a click or through [checkedPosition]) runs the checked decorator for it and the
 * unchecked decorator for the entry checked before.
 */
class ToggleSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var checkedBackgroundColor: Int = Color.DKGRAY
        set(value) { field = value; buttons.forEach { it.paint() } }
    var uncheckedBackgroundColor: Int = Color.LTGRAY
        set(value) { field = value; buttons.forEach { it.paint() } }
    var borderRadius: Float = 0f
        set(value) { field = value; buttons.forEach { it.paint() } }

    private val buttons = ArrayList<ToggleSwitchButton>()

    /** The checked entry, or -1 when none is. Setting a position outside the entries unchecks all. */
    var checkedPosition: Int = -1
        set(value) {
            if (value == field) return
            buttons.getOrNull(field)?.setChecked(false)
            field = if (value in buttons.indices) value else -1
            buttons.getOrNull(field)?.setChecked(true)
        }

    init {
        orientation = HORIZONTAL
    }

    fun setView(
        layoutId: Int,
        numEntries: Int,
        decorator: ToggleSwitchButton.ToggleSwitchButtonDecorator,
        checkedDecorator: ToggleSwitchButton.ViewDecorator?,
        uncheckedDecorator: ToggleSwitchButton.ViewDecorator?
    ) {
        removeAllViews()
        buttons.clear()
        checkedPosition = -1
        for (position in 0 until numEntries) {
            val button = ToggleSwitchButton(context, position, layoutId, decorator, checkedDecorator, uncheckedDecorator, this)
            buttons.add(button)
            addView(button, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }
}
