package com.zaltatro.ringtone.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A row of page dots with the current page's dot lit. */
public class PointWidget extends LinearLayout {

	private static final int COLOR_ON = 0xFFFFFFFF;
	private static final int COLOR_OFF = 0x80FFFFFF;

	private int pointWidth = 8;
	private int pointHeight = 8;
	private int current = 0;

	public PointWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/** The size of each dot, in dp. */
	public void setPointSize(int width, int height) {
		pointWidth = width;
		pointHeight = height;
	}

	public int getPointLenth() {
		return getChildCount();
	}

	/** Makes count dots, keeping the lit one. */
	public void setPointCount(int count) {
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < count; i++) {
			View dot = new View(getContext());
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			dot.setBackground(shape);
			LayoutParams lp = new LayoutParams((int) (pointWidth * density), (int) (pointHeight * density));
			lp.leftMargin = lp.rightMargin = (int) (3 * density);
			addView(dot, lp);
		}
		setPoint(current);
	}

	/** Lights the dot of the page. */
	public void setPoint(int index) {
		current = index;
		for (int i = 0; i < getChildCount(); i++) {
			((GradientDrawable) getChildAt(i).getBackground()).setColor(i == index ? COLOR_ON : COLOR_OFF);
		}
	}

	/** Lights the first dot. */
	public void resetPoints() {
		setPoint(0);
	}
}
