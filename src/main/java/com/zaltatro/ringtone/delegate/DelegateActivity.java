/*
 * Base activity that keeps itself as context and lazily builds one TitleDelegate over its decor
 * view.
 */
package com.zaltatro.ringtone.delegate;

import android.content.Context;
import android.os.Bundle;

import com.zaltatro.ringtone.activity.AbsBaseActivity;

/** An activity of the module with a title bar (its layout includes ring_common_title_bar). */
public class DelegateActivity extends AbsBaseActivity {

	protected Context context;
	private TitleDelegate titleDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate; subclasses read it from then on.
		context = this;
	}

	/** Binds the title bar of the content view. */
	public void initDelegates() {
		getTitleDelegate();
	}

	/** Shows the title bar. */
	public void enableTitleDelegate() {
		getTitleDelegate().setBarVisible(true);
	}

	public TitleDelegate getTitleDelegate() {
		if (titleDelegate == null) {
			// Built on first use; before setContentView the decor view has no title bar, and
			// TitleDelegate throws.
			titleDelegate = new TitleDelegate(this, getWindow().getDecorView());
		}
		return titleDelegate;
	}

	/** Called when the host changes its skin; screens re-tint what they drew. */
	protected void onSkinColorChanged() {
	}
}
