/*
 * Fragment base that adds a title bar whose visibility can be switched, listeners for a search
 * box, a search button, a close button and a list of search items, and a finish helper. The
 * activity saved in onAttach is used to hide the keyboard and to finish. The search listeners read
 * searchEditText and send any query to doSearch, which has an empty body here. Both message
 * handlers ignore every message.
 */
package com.zaltatro.ringtone.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatro.android.R;

/**
 * 有通用的标题的和搜索功能的Fragment
 * 
 */
public class BaseCommonTitleFragment extends BaseWorkerFragment {
	
	/**
	 * Set in onAttach and used by finish and the button listener; it is null before attach.
	 */
	protected Activity activity;
	
	protected RelativeLayout titleLayout;
	
	//搜索框
	private Dialog searchDialog;
	private EditText searchEditText;
	
	private boolean searchPending = false;
	
	/**
	 * One down event, reused by every finish(false) call; the matching up event is created anew on
	 * each call.
	 */
	private final KeyEvent backKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 搜索键盘控制
	 */
	private final View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Acts only on the Enter key-down, so the up event of the same press does not search a
			// second time.
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_DOWN) {

				// Whitespace-only input trims to empty and skips the search, but the keyboard is
				// still hidden.
				String searchSrc = searchEditText.getText().toString().trim();
				if (searchSrc != null && searchSrc.length() > 0) {
					doSearch(searchSrc);
				}
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
							0);
				}
			}
			// Returns false even after handling Enter, so the key event still reaches the view's
			// own handling.
			return false;
		}
	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int arg2,
				long arg3) {
			// Searches with the item's text as shown, with no trimming and no empty check.
			TextView searchItem = (TextView) view
					.findViewById(R.id.classify_search_item_txt);
			doSearch(searchItem.getText().toString());
		}
	};
	
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The keyboard is hidden for every button, before the id is checked.
			BaseCommonTitleFragment.this.hideSoftKeyboard(activity);
			int id = v.getId();
			if (id == R.id.ringtone_classify_search_button) {
				String searchSrc = searchEditText.getText().toString().trim();
				if (searchSrc != null && searchSrc.length() > 0) {
					doSearch(searchSrc);
				} else {
					// An empty query on the search button closes the dialog, if one exists,
					// instead of searching.
					if (searchDialog != null) {
						searchDialog.cancel();
					}
				}
			} else if (id == R.id.ringtone_classify_search_close) {
				// The close button only clears the text; the dialog stays open.
				searchEditText.setText("");
			}
		}
	};
	
	private void doSearch(final String searchSrc) {
	}
	
	@Override
	protected void handleWorkerMessage(Message msg) {
		switch (msg.what) {
		default:
			break;
		}
	}
	
	@Override
	protected void handleUiMessage(Message msg) {
		switch (msg.what) {
		default:
			break;
		}
	}
	
	protected View.OnClickListener closeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setTitleVisible(Boolean.FALSE);
		}
	};
	
	/**
	 * flag is unboxed, so a null Boolean throws NullPointerException. titleLayout must be assigned
	 * before this is called.
	 */
	public void setTitleVisible(Boolean flag){
		if(flag){
			titleLayout.setVisibility(View.VISIBLE);
		}else{
			titleLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void finish(boolean handleBack) {
		// true finishes the activity directly. false dispatches a back key press (down, then up),
		// so the activity's own back handling decides.
		if (handleBack) {
			activity.finish();
		} else {
			activity.dispatchKeyEvent(backKeyEvent);
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
}
