package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Icons named like "fa-cog" or "ts-chayns". No icon font ships with the app, so an icon is drawn as a plain
 * round badge with the first letter of its name, in the colour asked for.
 */
public final class FAIconManager {
    private static FAIconManager INSTANCE;

    private FAIconManager() {
    }

    public static synchronized FAIconManager getInstance(Context context) {
        if (INSTANCE == null) INSTANCE = new FAIconManager();
        return INSTANCE;
    }

    public FAIcon getFAIcon(String name) {
        return name == null ? null : new FAIcon(name);
    }

    public Drawable getIconDrawable(Context context, FAIcon icon, Iconify.FAIconStyle style, int width, int height,
                                    int color, boolean shadow, int padding) {
        String letter = icon == null ? "?" : String.valueOf(icon.unicode);
        Drawable drawable = new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                float r = Math.min(width, height) / 2f - padding;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(r / 6);
                paint.setColor(shadow ? Color.DKGRAY : color);
                canvas.drawCircle(width / 2f, height / 2f, r * 0.9f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                paint.setTextSize(r);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(letter, width / 2f, height / 2f + r / 3, paint);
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
        };
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    /** The icon drawn into a bitmap of the given size. */
    public Bitmap getBitmap(Context context, FAIcon icon, Iconify.FAIconStyle style, int width, int height,
                            int color, boolean shadow, int padding) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        getIconDrawable(context, icon, style, width, height, color, shadow, padding).draw(new Canvas(bitmap));
        return bitmap;
    }
}
