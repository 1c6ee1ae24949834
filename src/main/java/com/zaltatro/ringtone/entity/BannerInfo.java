/*
 * Serializable description of one carousel banner, filled through setters and cached as part of a
 * BannerGroup. type and topicId together pick the page a tap opens, and displayOrder places the
 * banner among the others.
 */
package com.zaltatro.ringtone.entity;

import android.content.Context;

import java.io.Serializable;

/**
 * One banner of a recommend slot: its picture, where a tap leads (type 1 a topic, 2 a pack
 * topic, by topic id) and its place in the carousel.
 */
public class BannerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String imageUrl;
	private int bannerId;
	private int displayOrder;
	/**
	 * Read together with topicId: 1 opens a topic, 2 a pack topic.
	 */
	private int type;
	private String bannerUrl;
	/**
	 * The topic opened on a tap, whose kind type chooses.
	 */
	private int topicId;
	private String name;
	/**
	 * Has no setter here, so it keeps whatever value deserialization or the default 0 gives it.
	 */
	private int statisticsFlag;

	/**
	 * Returns the stored address exactly as set.
	 */
	public String getImageUrl(Context context) {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setBannerId(int bannerId) {
		this.bannerId = bannerId;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** The picture shown at the head of the page a tap opens. */
	public String getBannerUrl(Context context) {
		return bannerUrl;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public int getTopicId() {
		return topicId;
	}

	public void setTopicId(int topicId) {
		this.topicId = topicId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** 1 when a tap on this banner is traced in the statistics. */
	public int getStatisticsFlag() {
		return statisticsFlag;
	}
}
