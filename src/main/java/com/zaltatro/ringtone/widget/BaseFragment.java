package com.zaltatro.ringtone.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

/**
 * A fragment with a handler on the main thread: messages posted to it reach handleUiMessage
 * while the fragment is added.
 */
public class BaseFragment extends Fragment {

	protected final Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (isAdded()) {
				handleUiMessage(msg);
			}
		}
	};

	protected void handleUiMessage(Message msg) {
	}

	protected void postUiMessage(Message msg) {
		uiHandler.sendMessage(msg);
	}

	protected void postUiEmptyMessage(int what) {
		uiHandler.sendEmptyMessage(what);
	}

	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null && activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/** Leaves the screen: true finishes the activity. */
	public void finish(boolean handleBack) {
		getActivity().finish();
	}
}
