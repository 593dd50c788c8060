package com.Renrivo.android.chayns.calls.data.push;

/** A push category of the site in the JSON form handed to the page. */
public class JsonPushCategory {
    private String name;
}
