package com.zaltatro.ringtone.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zaltatro.common.skin.SkinManager;
import com.zaltatro.common.widget.OnTouchingLetterChangedListener;

/**
 * The letter index at the side of a list: touching a letter scrolls the list to the first row
 * of that letter, and the letter of the rows in view is highlighted.
 */
public class SideBar extends View {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int highlightColor = 0xFF1E88E5;
	private int selected = -1;
	private ListView listView;
	private TextView hintView;
	private OnTouchingLetterChangedListener listener;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			lp.height = height;
			setLayoutParams(lp);
		}
	}

	/** The height the window leaves under the status bar. */
	public int getAvailableHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int height = frame.height();
		return height > 0 ? height : activity.getResources().getDisplayMetrics().heightPixels;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView hintView) {
		this.hintView = hintView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	/** Highlights the letter (any case); "#" for rows not starting with a letter. */
	public void selectLetter(String letter) {
		int index = -1;
		for (int i = 0; i < LETTERS.length; i++) {
			if (LETTERS[i].equalsIgnoreCase(letter)) {
				index = i;
			}
		}
		if (index != selected) {
			selected = index;
			invalidate();
		}
	}

	public void applySkin(Activity activity) {
		highlightColor = SkinManager.getTitleBarColor(activity);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = (float) getHeight() / LETTERS.length;
		paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.7f));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == selected ? highlightColor : 0xFF666666);
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (index != selected) {
				selected = index;
				invalidate();
				jumpTo(LETTERS[index]);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (listener != null) {
				listener.onTouchingLetterReleased();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void jumpTo(String letter) {
		if (hintView != null) {
			hintView.setText(letter);
		}
		if (listener != null) {
			listener.onTouchingLetterChanged(letter);
		}
		if (listView == null) {
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof android.widget.HeaderViewListAdapter) {
			adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			int position = ((SectionIndexer) adapter).getPositionForSection(letter.charAt(0));
			if (position >= 0) {
				listView.setSelection(position);
			}
		}
	}
}
