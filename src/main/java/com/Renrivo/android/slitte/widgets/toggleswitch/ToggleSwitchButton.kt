package com.Renrivo.android.slitte.widgets.toggleswitch

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.Renrivo.android.slitte.databinding.ToggleSwitchButtonBinding

/**
 * One entry of a [ToggleSwitch]: the entry's own layout inside a container with a separator at its end.
 * A click on it asks the switch to check this position.
 */
class ToggleSwitchButton(
    context: Context,
    val position: Int,
    layoutId: Int,
    decorator: ToggleSwitchButtonDecorator,
    private val checkedDecorator: ViewDecorator?,
    private val uncheckedDecorator: ViewDecorator?,
    private val toggleSwitch: ToggleSwitch
) : LinearLayout(context) {

    interface ToggleSwitchButtonDecorator {
        fun decorate(toggleSwitchButton: ToggleSwitchButton, view: View, position: Int)
    }

    interface ViewDecorator {
        fun decorate(view: View, position: Int)
    }

    private val binding = ToggleSwitchButtonBinding.inflate(LayoutInflater.from(context), this)

    /** The entry's own view, inflated from the layout given to [ToggleSwitch.setView]. */
    val view: View = LayoutInflater.from(context).inflate(layoutId, binding.relativeLayoutContainer, false)

    /** What this entry stands for (for example a scanner mode). */
    var mode: Enum<*>? = null
        private set

    var isChecked = false
        private set

    init {
        binding.relativeLayoutContainer.addView(view, 0)
        binding.clickableWrapper.setOnClickListener { toggleSwitch.checkedPosition = position }
        decorator.decorate(this, view, position)
        paint()
    }

    fun setMode(mode: Enum<*>) {
        this.mode = mode
        contentDescription = mode.name
    }

    internal fun setChecked(checked: Boolean) {
        if (isChecked == checked) return
        isChecked = checked
        paint()
        (if (checked) checkedDecorator else uncheckedDecorator)?.decorate(view, position)
    }

    internal fun paint() {
        binding.relativeLayoutContainer.background = GradientDrawable().apply {
            setColor(if (isChecked) toggleSwitch.checkedBackgroundColor else toggleSwitch.uncheckedBackgroundColor)
            cornerRadius = toggleSwitch.borderRadius
        }
    }
}
