package com.Renrivo.android.chayns.api.models;

/** One button of a push category. */
public class PushCategoryButton {
    private int id;
    private String title;

    public int getId() { return id; }
    public String getTitle() { return title; }
}
