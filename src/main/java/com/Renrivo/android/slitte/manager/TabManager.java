package com.Renrivo.android.slitte.manager;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.fragments.NewURLFragment;

import java.util.ArrayList;
import java.util.List;

/** The site's tapps (in their groups), the current tapp and when it was selected. */
public class TabManager {
    public static final TabManager INSTANCE = new TabManager();

    private final ArrayList<TabGroup> tabGroups = new ArrayList<>();
    private final ArrayList<Tab> extraTabs = new ArrayList<>();
    private int currentTappId = -1;
    private long currentTappSelected;
    private int timestamp;
    private boolean menuOpened;

    public static TabManager getINSTANCE() {
        return INSTANCE;
    }

    public synchronized void setTabGroups(List<TabGroup> groups) {
        tabGroups.clear();
        if (groups != null) tabGroups.addAll(groups);
    }

    public synchronized ArrayList<TabGroup> getTabGroups() {
        return new ArrayList<>(tabGroups);
    }

    /** All tapps of all groups, in order. */
    public synchronized ArrayList<Tab> getTabs() {
        ArrayList<Tab> tabs = new ArrayList<>();
        for (TabGroup group : tabGroups) {
            if (group != null && group.getChildren() != null) {
                for (Tab tab : group.getChildren()) if (tab != null) tabs.add(tab);
            }
        }
        return tabs;
    }

    /** The tapps offered as the launcher's dynamic shortcuts (ShortcutBuilder.createAppFlag): the site's tapps in order. */
    public synchronized ArrayList<Tab> getFavoriteTapps() {
        return getTabs();
    }

    public synchronized Tab getTapp(int tappId) {
        for (Tab tab : getTabs()) if (tab.getTappID() == tappId) return tab;
        for (Tab tab : extraTabs) if (tab.getTappID() == tappId) return tab;
        return null;
    }

    /** The first tapp of the group with the given id; null when there is no such group or it is empty. */
    public synchronized Tab findFirstTappInGroup(int groupId) {
        for (TabGroup group : tabGroups) {
            if (group != null && group.getId() == groupId && group.getChildren() != null && !group.getChildren().isEmpty()) {
                return group.getChildren().get(0);
            }
        }
        return null;
    }

    /** Adds a tapp the app makes itself (not from the site's groups). */
    public synchronized void addTab(Tab tab) {
        Tab old = getTapp(tab.getTappID());
        if (old != null) extraTabs.remove(old);
        extraTabs.add(tab);
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getCurrentTappId() {
        return currentTappId;
    }

    public void setCurrentTappId(int currentTappId) {
        this.currentTappId = currentTappId;
    }

    public void setCurrentTappSelected(long time) {
        currentTappSelected = time;
    }

    public boolean getMenuOpened() {
        return menuOpened;
    }

    public boolean isWithTitleImage() {
        return false;
    }

    /**
     * The fragment that shows a tapp: its page in a NewURLFragment made by the manager's fragment factory, the tab
     * as its arguments; with show the page loads when the fragment shows first. Null for a tapp without a page.
     */
    public static Fragment createViewFragment(FragmentManager fragmentManager, Tab tab, boolean show) {
        if (tab == null || tab.getUrl() == null) return null;
        tab.setLoadOnFirstShow(show);
        Bundle args = new Bundle();
        args.putParcelable("TAB_ARGS_PARCEL", tab);
        Fragment fragment = fragmentManager.getFragmentFactory()
                .instantiate(NewURLFragment.class.getClassLoader(), NewURLFragment.class.getName());
        fragment.setArguments(args);
        return fragment;
    }
}
