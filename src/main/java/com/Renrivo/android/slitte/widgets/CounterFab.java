package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/** The floating button a tapp page can show (set up by ChaynsWebView.showFabButton). */
public class CounterFab extends FloatingActionButton {
    public CounterFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
