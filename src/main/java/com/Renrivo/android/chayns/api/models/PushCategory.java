package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;
import java.util.List;

/** A push category of the site: a reply field's label (if any) and its buttons. */
public class PushCategory {
    private String textInput;
    private List<PushCategoryButton> buttons = new ArrayList<>();

    public String getTextInput() { return textInput; }
    public List<PushCategoryButton> getButtons() { return buttons; }
}
