package com.zaltatro.ringtone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** A paged list (like XXListView) under a header that shows a picture, such as a topic's banner. */
public class RingPullListView extends XXListView {

	public interface OnPageLoadListener {
		void onPageLoad(int pageSize, int pageIndex);

		boolean canLoadMore();
	}

	private RelativeLayout slideHeaderView;
	private int slideHeaderBackground;
	private Bitmap slideHeaderBitmap;

	public RingPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPageLoadListener(final OnPageLoadListener listener) {
		setOnPageLoadListener(new PageLoadListener() {
			@Override
			public void onPageLoad(int pageSize, int pageIndex) {
				listener.onPageLoad(pageSize, pageIndex);
			}

			@Override
			public boolean hasNextPage() {
				return listener.canLoadMore();
			}
		});
	}

	/** The header at the top of the list. */
	public void setSlideHeaderView(RelativeLayout header) {
		slideHeaderView = header;
		addHeaderView(header, null, false);
		applyHeaderBackground();
	}

	/** The height the header keeps while it shows no picture. */
	public void setDefaultSlideHeaderViewHeight(int height) {
		if (slideHeaderView != null) {
			slideHeaderView.setMinimumHeight(height);
		}
	}

	public void setSlideHeaderBackground(Bitmap bitmap) {
		slideHeaderBitmap = bitmap;
		applyHeaderBackground();
	}

	public void setSlideHeaderBackground(int drawableId) {
		slideHeaderBitmap = null;
		slideHeaderBackground = drawableId;
		applyHeaderBackground();
	}

	private void applyHeaderBackground() {
		if (slideHeaderView == null) {
			return;
		}
		if (slideHeaderBitmap != null) {
			slideHeaderView.setBackground(new BitmapDrawable(getResources(), slideHeaderBitmap));
		} else if (slideHeaderBackground != 0) {
			slideHeaderView.setBackgroundResource(slideHeaderBackground);
		}
	}
}
