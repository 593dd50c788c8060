package com.Renrivo.android.slitte.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.util.List;

/** The main screen's bottom bar: one item per tapp; a tap asks for that tapp with an OnSelectTapEvent. */
public class CustomBottomNavigationView extends LinearLayout {
    public CustomBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabs(List<Tab> tabs) {
        removeAllViews();
        for (Tab tab : tabs) {
            TextView item = new TextView(getContext());
            item.setText(tab.getText());
            item.setGravity(Gravity.CENTER);
            item.setPadding(8, 24, 8, 24);
            item.setTag(tab.getTappID());
            item.setOnClickListener(v -> EventBus.getInstance()
                    .post(new OnSelectTapEvent(tab.getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID)));
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /** Marks the item of the tapp as the selected one. */
    public void selectTapp(int tappId) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            boolean selected = Integer.valueOf(tappId).equals(item.getTag());
            item.setSelected(selected);
            item.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            item.setTextColor(selected ? ColorManager.getINSTANCE().getMenuActiveText() : ColorManager.getINSTANCE().getBodyText());
        }
    }
}
