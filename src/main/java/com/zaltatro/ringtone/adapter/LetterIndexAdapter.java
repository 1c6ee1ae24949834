/*
 * Shows MusicItem rows with an alphabetical group header, and maps a section letter to a row. The
 * view with id alpha is made visible only on the first row of each letter group. The superclass
 * gets a shared empty map list, so the rows come from setRingtones, which must be called before
 * headers or lookups work. Until then every text view just gets its given text, and
 * getPositionForSection returns -1.
 */
package com.zaltatro.ringtone.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.ringtone.entity.MusicItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class LetterIndexAdapter extends MapListAdapter implements SectionIndexer {
	
	/**
	 * Static and shared by every instance; it is what the superclass is given in place of
	 * per-instance map data.
	 */
	private static ArrayList<HashMap<String, Object>> sharedEmptyList = new ArrayList<HashMap<String, Object>>();
	
	private List<MusicItem> ringtones;
	
	public LetterIndexAdapter(Context context, Handler handler, int resource, String[] from, int[] to) {
		super(context, handler, sharedEmptyList, resource, from, to);
	}
	
	@Override
	public void bindTextView(TextView v, String text, int pos) {
		// Only the alpha view gets header handling, and only for positions inside the list; any
		// other view, and every view when no list is set, shows the given text as HTML.
		if (v.getId() == R.id.alpha && ringtones != null && pos < ringtones.size()) {
			String currentStr = toSectionLetter((ringtones.get(pos).getPinyin()));
			String previewStr;
			// Position 0 compares against a blank, which never equals a section letter, so the
			// first row opens a group unless its pinyin is null or "-1".
			if ((pos - 1) >= 0) {
				previewStr = toSectionLetter((ringtones.get(pos - 1).getPinyin()));
			} else {
				previewStr = " ";
			}
			// Example: pinyin "bei" after "an" gives "B" against "A", so "B" shows; after "bao"
			// both give "B" and the header is hidden. The text is set in both branches so a reused
			// view never keeps an old letter.
			if (ringtones.get(pos).getPinyin() != null && previewStr != null && currentStr != null && ringtones != null && !previewStr.equals(currentStr) && !(ringtones.get(pos).getPinyin()).equals("-1")) {
				v.setVisibility(View.VISIBLE);
				v.setText(Html.fromHtml(currentStr));
			} else {
				v.setVisibility(View.GONE);
				v.setText(Html.fromHtml(currentStr));
			}
		} else {
			v.setText(Html.fromHtml(text));
		}
	}
	
	@Override
	public void bindViewClick(View v, int pos) {
		if (ringtones != null && pos < ringtones.size()) {
			String previewStr;
			if ((pos - 1) >= 0) {
				previewStr = toSectionLetter((ringtones.get(pos - 1).getPinyin()));
			} else {
				previewStr = " ";
			}
			String currentStr = toSectionLetter((ringtones.get(pos).getPinyin()));
			if (ringtones.get(pos).getPinyin() != null && previewStr != null && currentStr != null && ringtones != null && !previewStr.equals(currentStr) && !(ringtones.get(pos).getPinyin()).equals("-1")) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}
	
	public void setRingtones(List<MusicItem> mList) {
		this.ringtones = mList;
	}
	
	/**
	 * Gives null for a missing or empty list; a pos past the end of a non-empty list still throws
	 * from List.get.
	 */
	public MusicItem getRingtone(int pos) {
		return this.ringtones != null && this.ringtones.size() > 0 ? ringtones.get(pos) : null;
	}
	
	@Override
	public int getPositionForSection(int section) {
		if (ringtones == null) {
			return -1;
		}
		for (int i = 0; i < ringtones.size(); i++) {
			try {
				char sn;
				if (i >= 0) {
					String str = toSectionLetter((ringtones.get(i).getPinyin()));
					sn = str.toUpperCase().charAt(0);
				} else {
					sn = " ".toUpperCase().charAt(0);
				}
				if (sn == section) {
					return i + 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	
	/**
	 * Keeps the first non-blank character, uppercased if it is an ASCII letter, else "#"; null and
	 * blank also give "#", so "  zhang" gives "Z" and "3d" gives "#".
	 */
	private String toSectionLetter(String str) {
		if (str == null)
			return "#";
		if (str.trim().length() == 0)
			return "#";
		char c = str.trim().substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		} else {
			return "#";
		}
	}

}
