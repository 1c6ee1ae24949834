/*
 * Sorts BannerInfo objects by display order, smallest first.
 */
package com.zaltatro.ringtone.adapter;

import com.zaltatro.ringtone.entity.BannerInfo;

import java.util.Comparator;

public class DisplayOrderComparator implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		// Elements that are not BannerInfo throw ClassCastException.
		BannerInfo s1 = (BannerInfo) arg0;
		BannerInfo s2 = (BannerInfo) arg1;
		return compareDisplay(s1, s2);
	}

	public int compareDisplay(BannerInfo s1, BannerInfo s2) {
		int l = s1.getDisplayOrder();
		int r = s2.getDisplayOrder();

		// Example: orders 1 and 3 give -2, so the first banner sorts before the second.
		return l - r;
	}
}
