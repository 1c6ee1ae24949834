/*
 * Three single-method listener types for the title bar's back, action and search buttons,
 * registered through TitleDelegate.
 */
package com.zaltatro.ringtone.delegate;

import android.view.View;

/** Listeners of the title bar's buttons. */
public class DelegateCallbacks {

	public interface OnBackClickListener {
		void onBackClick(View v);
	}

	/** The action button at the right of the title bar. */
	public interface OnActionClickListener {
		void onActionClick(View v);
	}

	public interface OnSearchClickListener {
		void onSearchClick(View v);
	}
}
