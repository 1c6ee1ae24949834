/*
 * Sorts music items by pinyin with a Chinese-locale collator, then partitions the sorted list in
 * order: items whose pinyin starts with a Latin letter come first, and all others, including null
 * or blank pinyin, follow under "#". The comparator is an inner class so it shares the outer
 * collator. sortByInitial reorders the list it was given and returns that same list.
 */
package com.zaltatro.ringtone.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.zaltatro.ringtone.entity.MusicItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MusicListSorter extends ContextWrapper{
	/**
	 * Set in the constructor; comparePinyin falls back to a default-locale collator only if this
	 * is null.
	 */
	Comparator collator;
	public MusicListSorter(Context base) {
		super(base);
		collator = Collator.getInstance(Locale.CHINA);
	}
	
	public List<MusicItem> sortByInitial(List<MusicItem> musicList) {
		PinyinComparator pinyincomparator = new PinyinComparator();
		// The partition below walks the sorted list in order, so each group keeps its pinyin
		// order.
		Collections.sort(musicList, pinyincomparator);
		
		List<MusicItem> letterItems = new ArrayList<MusicItem>();
		List<MusicItem> otherItems = new ArrayList<MusicItem>();
		// Any exception here is caught and ignored, and the list is returned as it stands.
		try {
			for(int i=0; i<musicList.size(); i++){
				MusicItem mAudio = musicList.get(i);
				if(getSortLetter(mAudio.getPinyin()).equals("#")){
					otherItems.add(mAudio);
				}else{
					letterItems.add(mAudio);
				}
			}
			// Rebuilt in place, letters first and then "#", so callers holding the same list
			// reference see the new order.
			musicList.clear();
			for(int i=0; i<letterItems.size(); i++){
				musicList.add(letterItems.get(i));
			}
			for(int i=0; i<otherItems.size(); i++){
				musicList.add(otherItems.get(i));
			}
		} catch (Exception e) {
		}
		
		return musicList;
	}
	
	private String getSortLetter(String text){
		if(text == null){
			return "#";
		}
		if(text.trim().length() == 0){
			return "#";
		}
		String sortLetter = "#";
		// Only the first non-space character matters: " abc" gives "A", while "1abc" or a
		// non-Latin character gives "#".
		char ch = text.trim().substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(ch + "").matches()) {
			sortLetter = (ch+"").toUpperCase();
		}
		return sortLetter;
	}
	
	public class PinyinComparator implements Comparator {
		
		@Override
		public int compare(Object lhs, Object rhs) {
			return comparePinyin(((MusicItem)lhs), ((MusicItem)rhs));
		}
		public int comparePinyin(MusicItem lhs, MusicItem rhs) {
			String lPinY = lhs.getPinyin();
			String rPinY = rhs.getPinyin();
			int result = 0;
			// An empty or null pinyin sorts first; two empty ones are equal.
			if (TextUtils.isEmpty(lPinY))
				result = TextUtils.isEmpty(rPinY) ? 0 : -1;
			else if (TextUtils.isEmpty(rPinY)) {
				result = 1;
			} else {
				if (collator == null) {
					collator = Collator.getInstance(Locale.getDefault());
				}
				if (collator != null) {
					result = collator.compare(lPinY, rPinY);
				}
			}
			return result;
		}

	}
}
