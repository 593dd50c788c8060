package com.Renrivo.android.slitte.data.model;

/** A tapp shown inside another tapp; it gets no place of its own in the navigation. */
public class SubTapp extends Tab {
}
