/*
 * Caps a content view at 80% of the screen width. When the observed view changes size and its new
 * width is over that limit, the limit is written into the given layout params and the menu's
 * content layout is laid out again.
 */
package com.Renrivo.android.slitte.components

import android.graphics.Rect
import android.view.View
import android.widget.RelativeLayout
import com.Renrivo.android.slitte.SlitteApp

class ContentSizeChangeListener(private val contentLayoutParams: RelativeLayout.LayoutParams, val menu: AccountsMenu) :
    View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val newRect = Rect(left, top, right, bottom)
        val oldRect = Rect(oldLeft, oldTop, oldRight, oldBottom)
        val sameWidth = newRect.width() == oldRect.width()
        val sameHeight = newRect.height() == oldRect.height()
        // A view that only moves keeps both sizes and is ignored.
        if (!sameWidth || !sameHeight) {
            // keep the content no wider than 80% of the screen
            if (newRect.width() > SlitteApp.screenWidth * 0.8f) {
                // For example, a screenWidth of 1080 gives a cap of 864.
                contentLayoutParams.width = (SlitteApp.screenWidth * 0.8f).toInt()
                menu.contentLayout?.requestLayout()
            }
        }
    }
}
