package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/** A toolbar whose title shows in a TextView of its own layout (setCustomTitle) instead of the built-in one. */
public class CustomToolbar extends Toolbar {
    private TextView customTitle;

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomTitle(TextView title) {
        customTitle = title;
    }

    @Override
    public void setTitle(CharSequence title) {
        if (customTitle != null) customTitle.setText(title);
        else super.setTitle(title);
    }
}
