/*
 * Parsed page of ringtone packs; status has no getter here, so callers use count and list.
 */
package com.zaltatro.ringtone.entity;

import com.zaltatro.common.module.ringtone.model.PackRingtone;

import java.util.List;

/** A page of ringtone packs: status 1 when the server answered, the count and the packs. */
public class PackRingResponse {

	private int status;
	private int count;
	private List<PackRingtone> list;

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<PackRingtone> getList() {
		return list;
	}

	public void setList(List<PackRingtone> list) {
		this.list = list;
	}
}
