package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;
import java.util.List;

/** A group of tapps as the site's settings list them. */
public class TabGroup {
    public enum TYPE {
        NORMAL, ADMIN
    }

    private int id;
    private List<Tab> children = new ArrayList<>();

    /** The group's id (a group tapp id, like R.integer.general_group_tappid). */
    public int getId() {
        return id;
    }

    public List<Tab> getChildren() {
        return children;
    }
}
