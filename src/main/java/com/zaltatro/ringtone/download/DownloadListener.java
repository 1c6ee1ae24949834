/*
 * Callback a DownloadTask may carry; DownloadManager calls onComplete with the saved file's length
 * in bytes, or onError with the percent reached, and a task with a listener does not get the
 * pending ringtone setting applied.
 */
package com.zaltatro.ringtone.download;

import com.zaltatro.common.module.ringtone.model.Ringtone;

/** Told when a ringtone download ends; called on the download thread. */
public interface DownloadListener {

	void onComplete(Ringtone ringtone, int size);

	void onError(Ringtone ringtone, int progress, Exception error);
}
