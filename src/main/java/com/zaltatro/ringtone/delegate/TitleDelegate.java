/*
 * Looks up the title bar under a root view and finds each part inside that bar. The constructor
 * wires back, title and menu clicks; search and action are wired when their listeners are set.
 * Title and menu clicks go to the nested DelegateCallbacks, which is separate from the package's
 * DelegateCallbacks class, whose listener types are therefore written in full. The popup menu is
 * rebuilt on every tap, so initMenu runs each time.
 */
package com.zaltatro.ringtone.delegate;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zaltatro.android.R;

/**
 * Drives the title bar of a screen (layout ring_common_title_bar): back, title, search, the
 * action button at the right and the menu. Back finishes the screen unless a listener is set.
 */
public class TitleDelegate {

	/** Callbacks of the title text and of the menu. */
	public interface DelegateCallbacks {
		/**
		 * Inside this file the short name DelegateCallbacks means this nested interface, not the
		 * package class.
		 */
		void onContentClick(View view);

		void initMenu(Menu menu);

		void onMenuItemClick(MenuItem item);
	}

	private final Activity activity;
	private final View bar;
	private final View back;
	private final TextView title;
	private final View search;
	private final ImageView action;
	private final View menu;
	/**
	 * When null, back finishes the activity.
	 */
	private com.zaltatro.ringtone.delegate.DelegateCallbacks.OnBackClickListener backListener;
	private DelegateCallbacks callbacks;

	TitleDelegate(Activity activity, View root) {
		this.activity = activity;
		bar = root.findViewById(R.id.common_title_bar);
		// A root without the bar fails here instead of failing later on a click.
		if (bar == null) {
			throw new IllegalStateException("the screen's layout has no title bar");
		}
		back = bar.findViewById(R.id.common_title_back);
		title = (TextView) bar.findViewById(R.id.common_title_text);
		search = bar.findViewById(R.id.common_title_search);
		action = (ImageView) bar.findViewById(R.id.common_title_action);
		menu = bar.findViewById(R.id.common_title_menu);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backListener != null) {
					backListener.onBackClick(v);
				} else {
					TitleDelegate.this.activity.finish();
				}
			}
		});
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Title taps are ignored until setCallbacks is called.
				if (callbacks != null) {
					callbacks.onContentClick(v);
				}
			}
		});
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
	}

	void setBarVisible(boolean visible) {
		bar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void showMenu() {
		// The menu button does nothing until callbacks are set.
		if (callbacks == null) {
			return;
		}
		// A fresh popup anchored on the menu button, filled by initMenu on each tap.
		PopupMenu popup = new PopupMenu(activity, menu);
		callbacks.initMenu(popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				callbacks.onMenuItemClick(item);
				// Returning true marks the item click as handled.
				return true;
			}
		});
		popup.show();
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setTitleVisible(boolean visible) {
		// INVISIBLE keeps the title's space so the other parts stay in place; the other visibility
		// setters use GONE.
		title.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void setBackVisible(boolean visible) {
		back.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setOnBackClickListener(com.zaltatro.ringtone.delegate.DelegateCallbacks.OnBackClickListener listener) {
		backListener = listener;
	}

	public void setSearchButtonVisible(boolean visible) {
		search.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setOnSearchClickListener(final com.zaltatro.ringtone.delegate.DelegateCallbacks.OnSearchClickListener listener) {
		// Each call replaces the previous search listener and also shows the button.
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSearchClick(v);
			}
		});
		setSearchButtonVisible(true);
	}

	/** Shows or hides the action button. */
	public void setRight(boolean visible) {
		// A boolean argument sets visibility, while an int argument always selects the overload
		// that sets the picture.
		action.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** The action button's picture. */
	public void setRight(int drawableId) {
		action.setImageResource(drawableId);
	}

	public void setOnActionClickListener(final com.zaltatro.ringtone.delegate.DelegateCallbacks.OnActionClickListener listener) {
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onActionClick(v);
			}
		});
	}

	public void setMenuVisible(boolean visible) {
		menu.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** The menu's items and clicks; the menu button shows. */
	public void setCallbacks(DelegateCallbacks callbacks) {
		// The menu button becomes visible even when null is passed; taps are then ignored.
		this.callbacks = callbacks;
		setMenuVisible(true);
	}

	public void setBackground(Drawable drawable) {
		bar.setBackground(drawable);
	}

	public void setBackgroundResource(int resId) {
		bar.setBackgroundResource(resId);
	}

	public void setBackgroundColor(int color) {
		bar.setBackgroundColor(color);
	}
}
