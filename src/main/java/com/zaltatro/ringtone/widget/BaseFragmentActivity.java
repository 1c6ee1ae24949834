/*
 * Base FragmentActivity that hides the window title and gives subclasses a Handler that forwards
 * each message to onMessage, which does nothing unless overridden.
 */
package com.zaltatro.ringtone.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

/**
 * 基类FragmentActivity
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
	
	/**
	 * UI线程的Handler
	 */
	protected Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// The Handler was built without a looper argument, so onMessage runs on the looper of
			// the thread that created the activity.
			onMessage(msg);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so subclasses need to call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	protected void onMessage(final Message msg) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
