/*
 * Focusable layout that turns touches, D-pad keys, focus gain and redraws into calls on a
 * MarkerListener. The listener decides where the marker sits and what it means.
 */
package com.zaltatro.ringtone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MarkerView extends RelativeLayout {
	public interface MarkerListener {
		public void onMarkerDragged(MarkerView marker, float x);

		public void onMarkerReleased(MarkerView marker);

		public void onMarkerStepLeft(MarkerView marker, int delta);

		public void onMarkerStepRight(MarkerView marker, int delta);

		public void onMarkerCenterKey(MarkerView marker);

		public void onMarkerKeyReleased();

		public void onMarkerFocused(MarkerView marker);

		public void onMarkerRedraw();

		public void onMarkerPressed(MarkerView marker, float x);
	}

	private MarkerListener listener;
	private int keyRepeatCount;

	public MarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		keyRepeatCount = 0;
		listener = null;
	}

	public void setListener(MarkerListener listener) {
		this.listener = listener;
	}

	/**
	 * Passes raw screen x and returns true for every action, so the rest of the gesture keeps
	 * coming here. Unlike the other callbacks, the listener is called unguarded, so one must be
	 * set before the first touch.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			listener.onMarkerPressed(this, event.getRawX());
			break;

		case MotionEvent.ACTION_UP:
			listener.onMarkerReleased(this);
			break;

		case MotionEvent.ACTION_MOVE:
			listener.onMarkerDragged(this, event.getRawX());
			break;
		}
		return true;
	}

	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		// The listener hears of focus gain before the superclass handles the change; focus loss is
		// not reported.
		if (gainFocus && (listener != null))
			listener.onMarkerFocused(this);
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (listener != null)
			listener.onMarkerRedraw();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Counts every key-down, repeats included and for any key, until the next key-up resets
		// it.
		keyRepeatCount++;
		// 按住方向键越久，每次移动的步长越大
		int delta = (int) Math.sqrt((keyRepeatCount / 2) + 1);
		// D-pad keys are consumed only when a listener is set; otherwise they go to the
		// superclass.
		if (listener != null) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				listener.onMarkerStepLeft(this, delta);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				listener.onMarkerStepRight(this, delta);
				return true;

			case KeyEvent.KEYCODE_DPAD_CENTER:
				listener.onMarkerCenterKey(this);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyRepeatCount = 0;
		if (listener != null)
			listener.onMarkerKeyReleased();
		return super.onKeyUp(keyCode, event);
	}
}
