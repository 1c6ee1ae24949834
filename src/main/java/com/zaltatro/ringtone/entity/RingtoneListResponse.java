/*
 * Parsed page of ringtones; addRingtones lets one response gather the following pages, which are
 * fetched from nextPageUrl.
 */
package com.zaltatro.ringtone.entity;

import com.zaltatro.common.module.ringtone.model.Ringtone;

import java.util.ArrayList;
import java.util.List;

/** A page of ringtones: status 1 when the server answered, the count and the next page's URL. */
public class RingtoneListResponse {

	private int status;
	private int count;
	/**
	 * The address of the following page, taken as given.
	 */
	private String nextPageUrl;
	private List<Ringtone> ringtones;

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getNextPageUrl() {
		return nextPageUrl;
	}

	public void setNextPageUrl(String nextPageUrl) {
		this.nextPageUrl = nextPageUrl;
	}

	public List<Ringtone> getRingtones() {
		return ringtones;
	}

	public void setRingtones(List<Ringtone> ringtones) {
		this.ringtones = ringtones;
	}

	/** Appends another page's ringtones to these. */
	public void addRingtones(List<Ringtone> more) {
		// A null page changes nothing.
		if (more == null) {
			return;
		}
		if (ringtones == null) {
			ringtones = new ArrayList<Ringtone>();
		}
		// Appends into the same list object passed to setRingtones, so the caller's list grows
		// too, and duplicates are kept.
		ringtones.addAll(more);
	}
}
