package com.Renrivo.android.icons.iconify;

/** An icon by its name, like "fa-cog" or "ts-chayns" (FAIconManager.getFAIcon). */
public final class FAIcon {
    final String name;

    FAIcon(String name) {
        this.name = name;
    }
}
