package com.Renrivo.android.icons.iconify;

/** An icon by its name, like "fa-cog" or "ts-chayns" (FAIconManager.getFAIcon). */
public final class FAIcon {
    final String name;
    /** The styles the icon comes in. */
    public final Iconify.FAIconStyle[] styles = Iconify.FAIconStyle.values();
    /** The glyph: the first letter of the name without its prefix, or '?'. */
    public final char unicode;

    FAIcon(String name) {
        this.name = name;
        String bare = name.replaceFirst("^[a-z]+-", "");
        unicode = bare.isEmpty() ? '?' : Character.toUpperCase(bare.charAt(0));
    }
}
