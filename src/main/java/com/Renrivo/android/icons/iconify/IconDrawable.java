package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** One icon's glyph in a colour, as large as its bounds (sizeRes). */
public class IconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String glyph;

    public IconDrawable(Context context, FAIcon icon, int color, Iconify.FAIconStyle style) {
        glyph = String.valueOf(icon.unicode);
        paint.setColor(color);
        paint.setTypeface(Iconify.getTypeface(context, style));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Sets the size in pixels. */
    public IconDrawable sizeRes(int width, int height) {
        setBounds(0, 0, width, height);
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setTextSize(bounds.height());
        canvas.drawText(glyph, bounds.exactCenterX(), bounds.bottom - paint.descent(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
