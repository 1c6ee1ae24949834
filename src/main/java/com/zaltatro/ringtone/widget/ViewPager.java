package com.zaltatro.ringtone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A pager whose swiping can be turned off, so only code (e.g. tabs) changes its page. */
public class ViewPager extends android.support.v4.view.ViewPager {

	private boolean scanScroll = true;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScanScroll(boolean scanScroll) {
		this.scanScroll = scanScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scanScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scanScroll && super.onTouchEvent(ev);
	}
}
