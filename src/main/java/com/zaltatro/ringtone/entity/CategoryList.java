/*
 * Serializable server answer listing categories, with result code, message and counter kept as
 * strings.
 */
package com.zaltatro.ringtone.entity;

import java.io.Serializable;
import java.util.ArrayList;

/** The categories of the requested slots. */
public class CategoryList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resCode;
	private String resMsg;
	private String resCounter;
	private ArrayList<CategoryBean> list;

	public void setResCode(String resCode) {
		this.resCode = resCode;
	}

	public void setResMsg(String resMsg) {
		this.resMsg = resMsg;
	}

	public void setResCounter(String resCounter) {
		this.resCounter = resCounter;
	}

	/**
	 * Only the exact code "000000" counts as success; a null or any other code, even "0", is a
	 * failure.
	 */
	public boolean isSuccess() {
		return "000000".equals(resCode);
	}

	public ArrayList<CategoryBean> getList() {
		return list;
	}

	public void setList(ArrayList<CategoryBean> list) {
		this.list = list;
	}
}
