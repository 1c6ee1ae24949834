// Stand-in for the host music app: a row of tabs with one selected.
package com.zaltatro.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.common.skin.SkinManager;

import java.util.ArrayList;

public class TabPageIndicator extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    private OnTabSelectedListener listener;
    private int selected;
    private int selectedColor = SkinManager.getTitleBarColor(null);

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** One tab per string id; the first is selected. */
    public void setTabArrays(ArrayList<Integer> stringIds) {
        removeAllViews();
        for (int i = 0; i < stringIds.size(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(stringIds.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(16);
            int pad = (int) (10 * getResources().getDisplayMetrics().density);
            tab.setPadding(0, pad, 0, pad);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                    if (listener != null) {
                        listener.onTabSelected(index);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        select(0);
    }

    private void select(int index) {
        selected = index;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == index);
            tab.setTextColor(i == index ? selectedColor : Color.DKGRAY);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public void updateSkin(Activity activity) {
        selectedColor = SkinManager.getTitleBarColor(activity);
        select(selected);
    }
}
