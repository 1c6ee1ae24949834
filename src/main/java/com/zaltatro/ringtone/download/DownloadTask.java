/*
 * Holds what DownloadManager needs for one download: the ringtone, the id it is tracked under, an
 * optional activity and listener, and whether the user asked for it. Together these choose what
 * happens after a successful download.
 */
package com.zaltatro.ringtone.download;

import android.app.Activity;

import com.zaltatro.common.module.ringtone.model.Ringtone;

/**
 * One ringtone to download. A task the user asked for (the "download" button) only downloads;
 * one queued to set a ringtone, with no listener, also applies the pending setting when done.
 */
public class DownloadTask {

	private Activity activity;
	private boolean userRequested;
	private Ringtone ringtone;
	/**
	 * Key into DownloadManager's progress map, separate from the ringtone object; addTask reads it
	 * to detect a duplicate, so set it before queuing.
	 */
	private String ringtoneId;
	private DownloadListener listener;

	/**
	 * A task made this way has no activity and is not user-requested, so without a listener its
	 * download also applies the pending setting.
	 */
	public DownloadTask() {
	}

	public DownloadTask(Activity activity, boolean userRequested) {
		this.activity = activity;
		this.userRequested = userRequested;
	}

	public Activity getActivity() {
		return activity;
	}

	public boolean isUserRequested() {
		return userRequested;
	}

	public Ringtone getRingtone() {
		return ringtone;
	}

	public void setRingtone(Ringtone ringtone) {
		this.ringtone = ringtone;
	}

	public String getRingtoneId() {
		return ringtoneId;
	}

	public void setRingtoneId(String ringtoneId) {
		this.ringtoneId = ringtoneId;
	}

	public DownloadListener getListener() {
		return listener;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
}
