/*
 * Runs the music SDK's environment initialisation on an AsyncTask worker thread and reduces the
 * returned table to one success flag for the listener. Only the context and listener given to the
 * constructor feed that path.
 */
package com.zaltatro.ringtone.util;

import android.content.Context;
import android.os.AsyncTask;

import com.cmsc.cmmusic.init.InitCmmInterface;

import java.util.HashMap;
import java.util.Hashtable;

public class CmmInitTask extends AsyncTask<Void, Void, Hashtable<String, String>> {

	Context context;
	HashMap<String, String> params;
	OnInitListener listener;

	public CmmInitTask(Context context, HashMap<String, String> params,
			OnInitListener listener) {
		super();
		this.context = context;
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Hashtable<String, String> doInBackground(Void... params) {
		// Runs on the worker thread; the table goes unchanged to onPostExecute on the UI thread.
		Hashtable<String, String> map = InitCmmInterface.initCmmEnv(context);
		return map;
	}

	@Override
	protected void onPostExecute(Hashtable<String, String> result) {
		super.onPostExecute(result);
		// Codes "0" and "5" both count as success. Any other code, a null table or one without a
		// "code" key reports failure, and a null listener means nothing is reported.
		if (result != null && result.containsKey("code")) {
			String code = result.get("code");
			if (code.equals("0")) {
				if (listener != null)
					listener.onResult(true);
			} else if (code.equals("5")) {
				if (listener != null)
					listener.onResult(true);
			} else {
				if (listener != null)
					listener.onResult(false);
			}
		} else {
			if (listener != null)
				listener.onResult(false);
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Called on the UI thread from onPostExecute with the reduced result.
	 */
	public interface OnInitListener {
		public void onResult(boolean success);
	}

}
