/*
 * Holds the result of one HttpRequester call, plus fields that callers fill in afterward once they
 * have parsed the body.
 */
package com.zaltatro.ringtone.request;

import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.network.RequestTiming;

import java.util.ArrayList;

/**
 * One HTTP answer of the ringtone server: status code, body (null when there is none) and
 * timings; a request that reads a ringtone list keeps the list and the server's error code here.
 */
public class ResponsePackage {

	private int statusCode;
	private String content;
	private RequestTiming requestTiming;
	private ArrayList<Ringtone> ringtones;
	/**
	 * Not filled by HttpRequester; it holds whatever the parsing caller sets, and 0 until then.
	 */
	private int errorCode;

	/**
	 * Public constructor for callers outside the package; status stays 0 and content and timing
	 * stay null until set.
	 */
	public ResponsePackage() {
	}

	/**
	 * Package-private, so only HttpRequester and its neighbours build a filled response.
	 */
	ResponsePackage(int statusCode, String content, RequestTiming requestTiming) {
		this.statusCode = statusCode;
		this.content = content;
		this.requestTiming = requestTiming;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getContent() {
		return content;
	}

	public RequestTiming getRequestTiming() {
		return requestTiming;
	}

	public ArrayList<Ringtone> getRingtones() {
		return ringtones;
	}

	public void setRingtones(ArrayList<Ringtone> ringtones) {
		this.ringtones = ringtones;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
