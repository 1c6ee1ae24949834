/*
 * Serializable holder for one slot's banner list and a count, so the whole group can be written to
 * and read back from its cache file.
 */
package com.zaltatro.ringtone.entity;

import java.io.Serializable;
import java.util.ArrayList;

/** The banners of one slot, cached as "<slotId>_banner.data". */
public class BannerGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given by the caller; nothing here checks it against the size of banners.
	 */
	private int count;
	private ArrayList<BannerInfo> banners;

	public void setCount(int count) {
		this.count = count;
	}

	public ArrayList<BannerInfo> getBanners() {
		return banners;
	}

	public void setBanners(ArrayList<BannerInfo> banners) {
		this.banners = banners;
	}
}
