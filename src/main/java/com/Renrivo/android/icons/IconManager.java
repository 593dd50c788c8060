package com.Renrivo.android.icons;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.slitte.SlitteApp;

/** Icons inside text: the named icon (FAIconManager's drawing) as one character of a text. */
public final class IconManager {
    private static final IconManager INSTANCE = new IconManager();
    private static final int SIZE = 48;

    private IconManager() {
    }

    public static IconManager getINSTANCE() {
        return INSTANCE;
    }

    public CharSequence getFontAwesomeIcon(String name) {
        FAIconManager icons = FAIconManager.getInstance(SlitteApp.Companion.getAppContext());
        Drawable drawable = icons.getIconDrawable(SlitteApp.Companion.getAppContext(), icons.getFAIcon(name), null,
                SIZE, SIZE, Color.GRAY, false, 0);
        SpannableString text = new SpannableString(" ");
        text.setSpan(new ImageSpan(drawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
