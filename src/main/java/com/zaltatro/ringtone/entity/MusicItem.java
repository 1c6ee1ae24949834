/*
 * Plain record of one local song; path is the file the ringtone maker reads.
 */
package com.zaltatro.ringtone.entity;

/** A local song offered to the ringtone maker. */
public class MusicItem {

	private String name;
	/** The pinyin initial the list is sorted and indexed by. */
	private String pinyin;
	private int duration;
	private String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
