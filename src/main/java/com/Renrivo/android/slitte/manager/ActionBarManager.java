package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.util.TypedValue;

import com.Renrivo.android.slitte.SlitteApp;

/**
 * The action bar of a web screen: its height (the tapp's pull-to-refresh spinner and header sit below it) and whether
 * it hides while the page scrolls.
 */
public class ActionBarManager {
    /** A page whose scrolling the action bar follows, and which is told when the menu opens or closes. */
    public interface FreakyScrolling {
        void scrollView(int scrollY);

        void setMenuOpened(boolean menuOpened);
    }

    private static int actionBarHeight;
    private final Activity activity;
    private final boolean hideOnScroll;
    private final boolean withMenu;

    public ActionBarManager(Activity activity, boolean hideOnScroll, boolean withMenu) {
        this.activity = activity;
        this.hideOnScroll = hideOnScroll;
        this.withMenu = withMenu;
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
    }

    /** The action bar's height in pixels (the theme's, once a manager was created; else 56dp). */
    public static int getActionBarHeight() {
        if (actionBarHeight > 0 || SlitteApp.Companion.getAppContext() == null) return actionBarHeight;
        return (int) (56 * SlitteApp.Companion.getAppContext().getResources().getDisplayMetrics().density);
    }

    public void onResume() {
        SlitteApp.Companion.setStatusBarTextColor(activity, SlitteApp.Companion.isDarkModeOn(activity));
    }

    public void onPause() {
    }
}
