/*
 * Supports the bottom navigation bar in three ways: it adds up the numeric badges of the suffixes
 * that fall past the visible tabs, it picks light or dark mode colors for tab icons and the
 * background, and it renders a font icon into a bitmap. Badge counting runs getMoreTabBadges
 * through getMoreViewTabsSuffix, which keeps only the overflow part of the suffix list. The color
 * and icon methods read SlitteApp.appContext. Without a context, the colors come back null, and
 * iconAsBitmap falls into its catch and returns null.
 */
package com.Renrivo.android.slitte.unity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.Renrivo.android.chayns.api.models.Suffix
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.IconDrawable
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.TabManager

import java.util.ArrayList

class UnityNavbarHelper {

    companion object {

        /**
         * Adds up the badge numbers of overflow suffixes whose text is non-empty and all digits;
         * any other text adds nothing. Example: seven suffixes give indices 4 to 6, index 4 is
         * dropped, and texts "3" and "new" at 5 and 6 yield 3. Five or fewer suffixes yield 0.
         */
        fun getMoreTabBadges(suffixes: ArrayList<Suffix>): Int {
            var count = 0

            // The first entry of the more view list is not counted
            getMoreViewTabsSuffix(suffixes).drop(1).forEach {
                if (it != null && !TextUtils.isEmpty(it.text?.value) && TextUtils.isDigitsOnly(it.text?.value)) {
                    count += it.text?.value?.toInt()!!
                }
            }

            return count
        }

        /**
         * Returns the suffixes from index 4 to the end when there are more than five, and an empty
         * list otherwise; six suffixes give indices 4 and 5.
         */
        private fun getMoreViewTabsSuffix(suffixes: ArrayList<Suffix>): ArrayList<Suffix> {
            val suffixesWithoutFirstFourSuffixes = ArrayList<Suffix>()
            var suffixesWithMoreTab = false

            if (suffixes.size > 5) {
                suffixesWithMoreTab = true

                val moreViewTab = TabManager.getINSTANCE()?.getTapp(-2)
                if(moreViewTab == null) {
                    TabManager.getINSTANCE()?.getTapp(552789)
                }

                if (suffixes.size > 5) {
                    (4 until suffixes.size).forEach {
                        if(it >= 0) {
                            suffixesWithoutFirstFourSuffixes.add(suffixes[it])
                        }
                    }
                }
            }

            return if (suffixesWithMoreTab) {
                suffixesWithoutFirstFourSuffixes
            } else {
                ArrayList()
            }
        }

        fun getTabIconColor(): Int? {
            // The light mode color is the default and is replaced only when dark mode is on; both
            // stay null when there is no app context.
            var color = SlitteApp.appContext?.let { ContextCompat.getColor(it, R.color.custom_bootom_nav_bar_inactive_light_mode) }
            if (SlitteApp.isDarkModeOn(SlitteApp.appContext)) {
                color = SlitteApp.appContext?.let { ContextCompat.getColor(it, R.color.custom_bootom_nav_bar_inactive_dark_mode) }
            }
            return color
        }

        fun getTabBackgroundColor(): Int? {
            // Uses the same light-then-dark choice as the icon color, but for the bar background.
            var color = SlitteApp.appContext?.let { ContextCompat.getColor(it, R.color.custom_bootom_nav_bar_background_light_mode) }
            if (SlitteApp.isDarkModeOn(SlitteApp.appContext)) {
                color = SlitteApp.appContext?.let { ContextCompat.getColor(it, R.color.custom_bootom_nav_bar_background_dark_mode) }
            }
            return color
        }

        /**
         * Draws the first character of the named font icon onto a new ARGB bitmap, sized from its
         * glyph bounds and font metrics. Any exception is printed and the bitmap is returned as
         * far as it got: null if the failure came before creation, and possibly undrawn if it came
         * after.
         */
        fun iconAsBitmap(iconName: String?, bigIcon: Boolean, withShadow: Boolean, style: Iconify.FAIconStyle?): Bitmap? {
            var bitmapIcon: Bitmap? = null

            try {
                // bigIcon chooses between two dimension resources for the starting text size in
                // pixels.
                var font = if (bigIcon) SlitteApp.appContext!!.resources.getDimensionPixelSize(R.dimen.bottom_navigation_icon_font_size_big)
                else SlitteApp.appContext!!.resources.getDimensionPixelSize(R.dimen.bottom_navigation_icon_font_width)

                val iconify = FAIconManager.getInstance(SlitteApp.appContext).getFAIcon(iconName)
                var reqStyle = iconify.styles[0]

                // The requested style is used only if one of the icon's styles has the same name,
                // compared case-sensitively; otherwise the icon's first style is kept.
                if(style != null && iconify.styles != null && iconify.styles.size > 0) {
                    for (it in iconify.styles) {
                        if (style.name.equals(it.name, false)) {
                            reqStyle = style
                            break
                        } else {
                            reqStyle = iconify.styles[0]
                        }
                    }
                }

                val paint = TextPaint()
                paint.typeface = Iconify.getTypeface(SlitteApp.appContext, reqStyle)
                paint.style = Paint.Style.FILL_AND_STROKE
                paint.textAlign = Paint.Align.CENTER
                paint.isUnderlineText = false
                var icon = iconify.unicode.toString()
                paint.isAntiAlias = true
                val rect = Rect()
                // This icon gets 15 dp more text size, so at density 2 that adds 30 px; its width
                // gets the same extra further down.
                if (iconName.equals("ts-intercom", false)) {
                    font += (15 * SlitteApp.appContext!!.resources.displayMetrics.density).toInt()
                }
                paint.textSize = font.toFloat()

                // Only the first character is measured. The width is the glyph's right edge, while
                // the height spans the font's ascent to descent rather than the glyph itself.
                paint.getTextBounds(icon, 0, 1, rect)
                val fMetrics = paint.fontMetrics
                val iconHeight = fMetrics.descent - fMetrics.ascent

                var iconWidth = rect.right
                if (iconName.equals("ts-intercom", false)) {
                    iconWidth += (15 * SlitteApp.appContext!!.resources.displayMetrics.density).toInt()
                }
                var iconHeightInt = iconHeight.toInt()

                bitmapIcon = Bitmap.createBitmap(iconWidth, iconHeightInt, Bitmap.Config.ARGB_8888)
                // Drawing rescales the text to the drawable's bounds instead of using the measured
                // font size. It also overwrites the captured iconWidth and iconHeightInt, which
                // the second sizeRes call then reads.
                val drawable: IconDrawable = object : IconDrawable(SlitteApp.appContext, iconify, -1, reqStyle) {
                    override fun draw(canvas: Canvas) {
                        paint.textSize = bounds.height().toFloat()
                        paint.getTextBounds(icon, 0, 1, rect)
                        iconWidth = rect.right
                        iconHeightInt = rect.height()
                        // Adaptive resize for icons without blank stroke
                        if (rect.right > bounds.height() ) {
                            val ratio = bounds.height().toFloat() / rect.right.toFloat()
                            paint.textSize = bounds.height() * ratio
                            paint.getTextBounds(icon, 0, 1, rect)
                        }
                        // Center vertically by the text bounds measured on every draw
                        val ycenter = rect.height() + (bounds.height() - rect.height()) / 2.0f - rect.bottom
                        // With a glyph 30 high, bounds 48 high and a bottom of 2, the baseline
                        // lands at 30 + 9 - 2 = 37; x is the bounds' midpoint because the paint
                        // centers its text.
                        canvas.drawText(icon, bounds.width() / 2.0f, ycenter, paint)
                    }

                }
                drawable.sizeRes(iconWidth, iconHeightInt)
                val canvas = Canvas(bitmapIcon)
                drawable.draw(canvas)
                // Because it runs after draw, this call gets the width and height that draw
                // measured at the bounds height, not the first measurements.
                drawable.sizeRes(iconWidth, iconHeightInt)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return bitmapIcon
        }
    }
}
