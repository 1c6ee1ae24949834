/*
 * Serializable description of one category tile; type, chartCode and categoryId together tell the
 * screen what to open and where to place the tile.
 */
package com.zaltatro.ringtone.entity;

import java.io.Serializable;

/** A ringtone category of a slot; type 2 holds ringtone packs. */
public class CategoryBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String imageUrl;
	/**
	 * 2 marks a category of ringtone packs, which is opened differently from a plain ringtone
	 * category.
	 */
	private int type;
	/** The slot the category stands in; categories are shown in slot order. */
	private int chartCode;
	/**
	 * The id used to request the category's content.
	 */
	private int categoryId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getChartCode() {
		return chartCode;
	}

	public void setChartCode(int chartCode) {
		this.chartCode = chartCode;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
}
