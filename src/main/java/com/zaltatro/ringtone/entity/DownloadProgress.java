/*
 * Mutable progress record that the download thread writes and screens poll.
 */
package com.zaltatro.ringtone.entity;

/** How far the download of one ringtone got. */
public class DownloadProgress {

	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_WAITING = 2;
	public static final int STATUS_FINISHED = 3;
	public static final int STATUS_FAILED = 4;

	/**
	 * volatile so a reader on another thread sees the latest write without locking; a new record
	 * starts WAITING until the executor picks it up.
	 */
	private volatile int status = STATUS_WAITING;
	private volatile long downloaded;
	/**
	 * Set from the response's content length, so -1 means unknown.
	 */
	private volatile long total;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(long downloaded) {
		this.downloaded = downloaded;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}
}
