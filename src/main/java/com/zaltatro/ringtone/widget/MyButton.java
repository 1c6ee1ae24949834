package com.zaltatro.ringtone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/** A button that reports when it is pressed down and when it is let go. */
public class MyButton extends Button {

	public interface OnLongPressUpListener {
		void onUp(View v);

		void onDown(View v);
	}

	private OnLongPressUpListener listener;

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLongClickUpListener(OnLongPressUpListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener != null) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				listener.onDown(this);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				listener.onUp(this);
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
