/*
 * Makes an audio file the system alarm, phone ringtone or notification sound. Each public setter
 * is synchronized on the class, so two of them never run at the same time. A setter calls its try
 * method, reports the outcome through RingtoneApi statistics and returns that outcome. The try
 * method checks that the file exists and calls the matching write method, which updates or inserts
 * the MediaStore row and makes its URI the system default for that type. After that it updates or
 * adds the ringtone's set record.
 */
package com.zaltatro.ringtone.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.request.RingtoneApi;

import java.io.File;

/**
 * 写入系统铃声
 * 
 */
public class SystemRingtoneWriter {

	/**
	 * Counts attempts, the first included: a value of 3 allows at most three tries per setter
	 * call.
	 */
	private static int maxRetries = 3;

	/**
	 * 设置闹钟铃声
	 * 
	 * @param context
	 * @return boolean
	 */
	public synchronized static boolean setAlarmRingtone(Context context, Ringtone ring) {
		// Success and failure report the same event code. The third argument is 1 or 0, and only a
		// failure sends the title.
		boolean isSetSuccess = trySetAlarmRingtone(context, ring, maxRetries);
		if (isSetSuccess) {
			new RingtoneApi().sendStatisticsV3(context, 100301, 1,
					(String) null);
		} else {
			new RingtoneApi().sendStatisticsV3(context, 100301, 0,
					ring.getTitle());
		}
		return isSetSuccess;
	}

	private static boolean trySetAlarmRingtone(Context context, Ringtone ring,
			int retries) {

		// Worked example with 3: attempts run with retries at 3, 2 and 1, decrementing before each
		// try. A throw on the third try recurses with 0, which returns false.
		if (retries > 0) {
			retries--;

			try {
				// A null file path makes the File constructor throw NullPointerException. The
				// catch below treats that like any other failure, so it retries until the attempts
				// run out and then returns false.
				File sdfile = new File(ring.getFilePath());
				// A file that does not exist returns false at once with no retry, because only
				// thrown failures recurse.
				if (sdfile.exists()) {
					writeAlarmToMediaStore(context,
							ring.getFilePath(), ring.getTitle());

					// Reached only after the MediaStore write finished without throwing. If the
					// record call throws, the catch repeats the whole attempt, the MediaStore
					// write included.
					if (ring.hasSetRecord()) {
						ring.updateSetRecord();
					} else {
						ring.addSetRecord();
					}
					return true;

				}
			} catch (Exception | Error ex) {
				// Errors are caught as well as Exceptions, so even an OutOfMemoryError leads to
				// another attempt instead of propagating.
				return trySetAlarmRingtone(context, ring, retries);
			}
		}

		return false;
	}

	private static void writeAlarmToMediaStore(Context context, String path,
			String song) {
		File sdfile = new File(path);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath()); // 歌曲路径
		values.put(MediaStore.MediaColumns.TITLE, song);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		// Table for a new row, picked by MediaStore from the path; it is used only in the insert
		// branch.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
		Uri ringUri = null;
		// Looks up an existing audio row for this path. A value above zero means that row is
		// updated, so no second row is inserted for the same file.
		long ring_id = RingtoneDatabase.queryAudioId(
				context, sdfile.getAbsolutePath());
		if (ring_id > 0) {
			// For an existing row, a path under the SD card root goes to the external table and
			// any other path to the internal one. The default URI is built from that table and the
			// found id.
			if (path.startsWith(DeviceInfo.getSdcardRootPath())) {
				ringUri = ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						ring_id);
				context.getContentResolver().update(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						values, BaseColumns._ID + "=?",
						new String[] { String.valueOf(ring_id) });
			} else {
				ringUri = ContentUris.withAppendedId(
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						ring_id);
				context.getContentResolver().update(
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						values, BaseColumns._ID + "=?",
						new String[] { String.valueOf(ring_id) });
			}
		} else {
			// On insert, the URI returned by the provider becomes the new default directly.
			ringUri = context.getContentResolver().insert(uri, values);
		}
		// Runs after either branch, so the alarm default is set whether the row was updated or
		// inserted.
		RingtoneManager.setActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_ALARM, ringUri);
	}

	/**
	 * 设置来电铃声
	 * 
	 * @param context
	 * @param ring
	 * @return boolean
	 */
	public synchronized static boolean setRingtone(Context context, Ringtone ring) {
		// Same reporting as setAlarmRingtone, with the same event code.
		boolean isSetSuccess = trySetRingtone(context, ring, maxRetries);
		if (isSetSuccess) {
			new RingtoneApi().sendStatisticsV3(context, 100301, 1,
					(String) null);
		} else {
			new RingtoneApi().sendStatisticsV3(context, 100301, 0,
					ring.getTitle());
		}
		return isSetSuccess;
	}

	private static boolean trySetRingtone(Context context, Ringtone ring,
			int retries) {

		if (retries > 0) {
			retries--;

			try {
				// A null path returns false right away, with no retry and no statistics of its own
				// beyond the caller's failure report.
				if (ring.getFilePath() == null)
					return false;
				File sdfile = new File(ring.getFilePath());
				if (sdfile.exists()) {
					writeRingtoneToMediaStore(context,
							ring.getFilePath(), ring.getTitle());

					if (ring.hasSetRecord()) {
						ring.updateSetRecord();
					} else {
						ring.addSetRecord();
					}
					return true;

				}
			} catch (Exception | Error ex) {
				return trySetRingtone(context, ring, retries);
			}
		}

		return false;
	}

	private static void writeRingtoneToMediaStore(Context context, String path,
			String song) {
		File sdfile = new File(path);
		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath()); // 歌曲路径
		values.put(MediaStore.MediaColumns.TITLE, song); // 歌名
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");// 类型
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true); // 是否铃声
		// Besides IS_RINGTONE, this writer also flags the row as music; the alarm and notification
		// writers do not.
		values.put(MediaStore.Audio.Media.IS_MUSIC, true);
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
		Uri ringUri = null;
		long ring_id = RingtoneDatabase.queryAudioId(
				context, sdfile.getAbsolutePath());
		if (ring_id > 0) {
			if (path.startsWith(DeviceInfo.getSdcardRootPath())) {
				ringUri = ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						ring_id);
				context.getContentResolver().update(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						values, BaseColumns._ID + "=?",
						new String[] { String.valueOf(ring_id) });
			} else {
				ringUri = ContentUris.withAppendedId(
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						ring_id);
				context.getContentResolver().update(
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						values, BaseColumns._ID + "=?",
						new String[] { String.valueOf(ring_id) });
			}
		} else {
			ringUri = context.getContentResolver().insert(uri, values);
		}
		// Runs after either branch, so the ringtone default is set whether the row was updated or
		// inserted.
		RingtoneManager.setActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_RINGTONE, ringUri);

	}

	/**
	 * 设置短信通知
	 * 
	 * @param context
	 * @param ring
	 * @return boolean
	 */
	public synchronized static boolean setNotificationRingtone(Context context, Ringtone ring) {
		// Same reporting as the other two setters, with the same event code.
		boolean isSetSuccess = trySetNotificationRingtone(context, ring, maxRetries);
		if (isSetSuccess) {
			new RingtoneApi().sendStatisticsV3(context, 100301, 1,
					(String) null);
		} else {
			new RingtoneApi().sendStatisticsV3(context, 100301, 0,
					ring.getTitle());
		}
		return isSetSuccess;
	}

	private static boolean trySetNotificationRingtone(Context context, Ringtone ring,
			int retries) {

		if (retries > 0) {
			retries--;

			try {
				// A null path returns false at once, as in trySetRingtone.
				if (ring.getFilePath() == null)
					return false;
				File sdfile = new File(ring.getFilePath());
				if (sdfile.exists()) {
					writeNotificationToMediaStore(context,
							ring.getFilePath(), ring.getTitle());

					if (ring.hasSetRecord()) {
						ring.updateSetRecord();
					} else {
						ring.addSetRecord();
					}
					return true;

				}
			} catch (Exception | Error ex) {
				return trySetNotificationRingtone(context, ring, retries);
			}
		}
		return false;
	}

	private static void writeNotificationToMediaStore(Context context, String path,
			String song) {
		File sdfile = new File(path);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath()); // 歌曲路径
		values.put(MediaStore.MediaColumns.TITLE, song); // 歌名
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		// IS_NOTIFICATION is the only type flag set here; the rest of the row matches the other
		// writers.
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
		Uri ringUri = null;
		long ring_id = RingtoneDatabase.queryAudioId(
				context, sdfile.getAbsolutePath());
		if (ring_id > 0) {
			if (path.startsWith(DeviceInfo.getSdcardRootPath())) {
				ringUri = ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						ring_id);
				context.getContentResolver().update(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						values, BaseColumns._ID + "=?",
						new String[] { String.valueOf(ring_id) });
			} else {
				ringUri = ContentUris.withAppendedId(
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						ring_id);
				context.getContentResolver().update(
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						values, BaseColumns._ID + "=?",
						new String[] { String.valueOf(ring_id) });
			}
		} else {
			ringUri = context.getContentResolver().insert(uri, values);
		}
		// The notification default is set after either the update or the insert branch.
		RingtoneManager.setActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_NOTIFICATION, ringUri);

	}
}
