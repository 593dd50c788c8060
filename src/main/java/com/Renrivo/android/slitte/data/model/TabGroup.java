package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;
import java.util.List;

/** A group of tapps as the site's settings list them. */
public class TabGroup {
    public enum TYPE {
        NORMAL, ADMIN
    }

    private List<Tab> children = new ArrayList<>();

    public List<Tab> getChildren() {
        return children;
    }
}
