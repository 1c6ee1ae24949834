/*
 * Abstract list adapter that keeps the Context for its subclasses, which supply the BaseAdapter
 * methods.
 */
package com.zaltatro.ringtone.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.HashSet;

public abstract class BaseRingtoneAdapter extends BaseAdapter {
	protected Context context;
	private int limit = 10;
	private HashSet<String> keys = new HashSet<String>();

	public BaseRingtoneAdapter(Context context) {
		this.context = context;
	}
	

}
