/*
 * Parsed server answer to membership, service and order requests; the screens decide from
 * isSuccess, memberType and openState.
 */
package com.zaltatro.ringtone.entity;

/**
 * The server's answer to a membership, service or order request: its code ("000000" success),
 * message, the member level ("1" to "3" a member) and the service state (0, 2, 4 open).
 */
public class RingtoneBeanCode {

	private String code;
	private String message;
	/**
	 * Kept as a string, so compare it as text: "1" to "3" mean a member.
	 */
	private String memberType;
	private int openState;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Null or any code other than "000000" counts as a failure.
	 */
	public boolean isSuccess() {
		return "000000".equals(code);
	}

	public String getMemberType() {
		return memberType;
	}

	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}

	public int getOpenState() {
		return openState;
	}

	public void setOpenState(int openState) {
		this.openState = openState;
	}
}
