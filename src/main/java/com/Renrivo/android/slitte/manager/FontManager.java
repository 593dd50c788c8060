/*
 * Replaces the app's serif default typeface with a font file from the assets, chosen by a stored
 * settings number, and exposes normal and bold variants of it. initialize must run first: it
 * stores the context that getFontName passes to SettingsManager, then maps the setting to a file
 * name and hands it to overrideFont. overrideFont loads the asset, fills NORMAL and BOLD, and
 * swaps the static SERIF field of Typeface through reflection, so views using the serif family
 * draw with the custom font.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.graphics.Typeface;

import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

import java.lang.reflect.Field;

/**
 * The FontManager class defines a Font manager.
 */
public class FontManager
{
    /* Constants */
    private static final String TAG = FontManager.class.getName();

    /**
     * Created on first use by getINSTANCE; the instance holds no state, since all data lives in
     * static fields.
     */
    private static FontManager INSTANCE;
    /**
     * Set only by initialize, so getFontName called before it passes null to SettingsManager.
     */
    private static Context context;

    /**
     * Stay null until a load succeeds; a later failed load leaves their earlier values in place.
     */
    public static Typeface NORMAL;
    public static Typeface BOLD;

    private static final int normal_idx = 0;
    private static final int sans_idx = 1;
    private static final int serif_idx = 2;
    private static final int monospace_idx = 3;


    /**
     * Initializes the installed font
     *
     * @param _context The context of the current activity.
     */
    public static void initialize(Context _context)
    {
        context = _context;

        // Must match a declared Typeface field name exactly, or the lookup in overrideFont throws
        // and only an error is logged.
        String defaultFont = "SERIF";
        String customFont = getFontName();
        overrideFont(_context, defaultFont, customFont);
    }

    /**
     * Getter of the instance object.
     */
    public static FontManager getINSTANCE()
    {
        if (INSTANCE == null)
            INSTANCE = new FontManager();
        return INSTANCE;
    }

    /**
     * Returns the font file name defined by user.
     */
    public static String getFontName() {
        // Kept for setting 1 and any value outside 2 to 27; for example a setting of 6 returns the
        // Cabin file instead.
        String customFontName = "Roboto-Light.ttf";

        switch (SettingsManager.getINSTANCE(context).getFont()) {
            case 2:
                customFontName = "OpenSans-Regular.ttf";
                break;
            case 3:
                customFontName = "Lato-Regular.ttf";
                break;
            case 4:
                customFontName = "SourceSansPro-Regular.ttf";
                break;
            case 5:
                customFontName = "Ubuntu-Regular.ttf";
                break;
            case 6:
                customFontName = "Cabin-Regular.ttf";
                break;

            case 7:
                customFontName = "Merriweather-Regular.ttf";
                break;
            case 8:
                customFontName = "NotoSerif-Regular.ttf";
                break;
            case 9:
                customFontName = "PT_Serif-Web-Regular.ttf";
                break;
            case 10:
                customFontName = "DroidSerif.ttf";
                break;

            case 11:
                customFontName = "Muli.ttf";
                break;
            case 12:
                customFontName = "Poppins.ttf";
                break;
            case 13:
                customFontName = "Roboto_Condensed.ttf";
                break;

            case 14:
                customFontName = "Anton.ttf";
                break;
            case 15:
                customFontName = "Architects_Daughter.ttf";
                break;
            case 16:
                customFontName = "DM_Serif_Display.ttf";
                break;
            case 17:
                customFontName = "Pacifico.ttf";
                break;
            case 18:
                customFontName = "Permanent_Marker.ttf";
                break;
            case 19:
                customFontName = "Questrial.ttf";
                break;
            case 20:
                customFontName = "Roboto_Slab.ttf";
                break;
            case 21:
                customFontName = "Shadows_Into_Light_Two.ttf";
                break;
            case 22:
                customFontName = "Waiting_for_the_Sunrise.ttf";
                break;
            case 23:
                customFontName = "Roboto-Medium.ttf";
                break;
            case 24:
                customFontName = "TobitHeadline.ttf";
                break;
            case 25:
                customFontName = "Roboto-Bold.ttf";
                break;
            case 26:
                customFontName = "Roboto-Regular.ttf";
                break;
            case 27:
                customFontName = "Inter-VariableFont_slnt,wght.ttf";
                break;
        }

        return customFontName;
    }


    public static void overrideFont(Context _context, String _overrideDefaultFontFamilyNameSuchAsSans, String _replacedFontFileNameInAssets) {
        try {
            // Throws if the asset is missing, and the catch then leaves NORMAL, BOLD and the serif
            // field unchanged.
            Typeface customFontObject = Typeface.createFromAsset(_context.getAssets(), _replacedFontFileNameInAssets);
            // Assigned before the reflection step, so these styles are kept even if the field swap
            // below fails.
            NORMAL = Typeface.create(customFontObject, Typeface.NORMAL);
            BOLD = Typeface.create(customFontObject, Typeface.BOLD);

            // replace the static default typeface field via reflection
            Field staticField = Typeface.class.getDeclaredField(_overrideDefaultFontFamilyNameSuchAsSans);
            // Makes the field writable by reflection; set takes null as receiver because the field
            // is static, so the change applies to every later user of that family in the process.
            staticField.setAccessible(true);
            staticField.set(null, customFontObject);

        } catch (Exception e) {
            // Failures are only logged with both names; no exception reaches the caller.
            Log.e(TAG, "Can not set custom font instead of default font", new LogData().add("customFontFileNameInAssets", _replacedFontFileNameInAssets).add("defaultFontNameToOverride",_overrideDefaultFontFamilyNameSuchAsSans));
        }
    }
}
