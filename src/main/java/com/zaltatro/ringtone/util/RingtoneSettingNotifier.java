/*
 * Re-applies a ringtone to the system for each type it is flagged for (call, notification, alarm),
 * but only where it matches the last ringtone stored for that type. It then records the ringtone
 * as current and sends refresh broadcasts. applySettingAsync does the writes on a new thread and
 * posts a toast, broadcasts and a handler message back through the given Handler. applySettingSync
 * does the writes on the caller's thread and returns whether any succeeded.
 */
package com.zaltatro.ringtone.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.zaltatro.common.module.ringtone.model.Ringtone;

/**
 * 单独封装设置铃声的方法
 * 
 */
public class RingtoneSettingNotifier {

	/**
	 * 若该铃声与上次设置的来电/通知/闹钟铃声相同，则重新写入系统并通知界面
	 */
	public static void applySettingAsync(final Handler handler, final Context context,
			final Ringtone mRingtone) {
		// Returns at once. The MediaStore and settings writes run on this fresh thread, and only
		// the UI steps are posted back through the handler.
		new Thread() {
			@Override
			public void run() {
				boolean hasSetting = false;
				// Captured as finals because the posted Runnable below reads them again to build
				// the toast text.
				final boolean call = mRingtone.isCall();
				final boolean message = mRingtone.isSms();
				final boolean alert = mRingtone.isAlarm();
				// A type is rewritten only when its stored last ringtone has the same id. A
				// ringtone never stored for that type is skipped. Only a successful system write
				// sets hasSetting.
				if (call) {
					Ringtone mCallTone = RingtonePrefs.getLastCallRingtone(context);
					// TextUtils.equals treats two null ids as equal, so a stored ringtone and this
					// one that both lack an id also count as a match.
					if (mCallTone != null
							&& TextUtils.equals(mRingtone.getId(), mCallTone.getId())) {
						// The |= keeps hasSetting true once any earlier type has succeeded; a
						// false result here cannot clear it.
						hasSetting |= SystemRingtoneWriter.setRingtone(context, mRingtone);
						RingtonePrefs.setCurrentCallId(context, mRingtone.getId());
						RingtonePrefs.saveCallRingtone(context, mRingtone);
					}
				}

				if (message) {
					Ringtone mMessageTone = RingtonePrefs.getLastMessageRingtone(context);
					if (mMessageTone != null
							&& TextUtils.equals(mRingtone.getId(), mMessageTone.getId())) {
						hasSetting |= SystemRingtoneWriter.setNotificationRingtone(context, mRingtone);
						RingtonePrefs.setCurrentMessageId(context, mRingtone.getId());
						RingtonePrefs.saveMessageRingtone(context, mRingtone);
					}
				}

				if (alert) {
					Ringtone mAlarmTone = RingtonePrefs.getLastAlarmRingtone(context);
					if (mAlarmTone != null
							&& TextUtils.equals(mRingtone.getId(), mAlarmTone.getId())) {
						hasSetting |= SystemRingtoneWriter.setAlarmRingtone(context, mRingtone);
						RingtonePrefs.setCurrentAlarmId(context, mRingtone.getId());
						RingtonePrefs.saveAlarmRingtone(context, mRingtone);
					}
				}
				if (hasSetting) {
					// Posted so the toast, broadcasts and handler message run on the handler's
					// looper thread rather than on this worker thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The text names every type flagged on the ringtone, taken from call,
							// message and alert. A separator goes before a part only when an
							// earlier part was appended. For example, with message and alert set
							// but not call, the text is the prefix, the notification part, a
							// separator, the alarm part, then the suffix.
							StringBuffer buffer = new StringBuffer();
							buffer.append("成功设置");
							if (call) {
								buffer.append("来电");
							}
							if (message) {
								if (call) {
									buffer.append("、");
								}
								buffer.append("通知");
							}
							if (alert) {
								if (call || message) {
									buffer.append("、");
								}
								buffer.append("闹钟");
							}
							buffer.append("铃声");
							ToastUtil.show(context, buffer.toString(),
									Toast.LENGTH_SHORT);
							context.sendBroadcast(new Intent(
									"com.zaltatro.android.ring.manage_notify"));
							context.sendBroadcast(new Intent(
									"com.zaltatro.android.ring.manage_notifys"));
							handler.sendEmptyMessage(22);
							// The state is changed before the ringtone is serialized into the
							// broadcast below, so receivers see the updated value.
							mRingtone.setDownloadState(7);
							Intent intent = new Intent(
									"com.zaltatro.android.ringtone.load_down");
							Bundle bundle = new Bundle();
							// putSerializable needs a Serializable, so the whole Ringtone object
							// travels in the extra.
							bundle.putSerializable("com.zaltatro.android.ringtone.down_state", mRingtone);
							intent.putExtras(bundle);
							context.sendBroadcast(intent);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Blocks the caller through each MediaStore and settings write, and uses the same matching
	 * rule as applySettingAsync. Here the stored id and ringtone are updated only when the system
	 * write returns true, and no toast or handler message is produced. Returns true if at least
	 * one type was written.
	 */
	public static boolean applySettingSync(final Context context, final Ringtone mRingtone) {
		boolean hasSetting = false;
		final boolean call = mRingtone.isCall();
		final boolean message = mRingtone.isSms();
		final boolean alert = mRingtone.isAlarm();
		if (call) {
			Ringtone mCallTone = RingtonePrefs.getLastCallRingtone(context);
			if (mCallTone != null
					&& TextUtils.equals(mRingtone.getId(), mCallTone.getId())) {
				if(SystemRingtoneWriter.setRingtone(context, mRingtone)){
					hasSetting = true;
					RingtonePrefs.setCurrentCallId(context, mRingtone.getId());
					RingtonePrefs.saveCallRingtone(context, mRingtone);
				}
			}
		}

		if (message) {
			Ringtone mMessageTone = RingtonePrefs.getLastMessageRingtone(context);
			if (mMessageTone != null
					&& TextUtils.equals(mRingtone.getId(), mMessageTone.getId())) {
				if(SystemRingtoneWriter.setNotificationRingtone(context, mRingtone)){
					hasSetting = true;
					RingtonePrefs.setCurrentMessageId(context, mRingtone.getId());
					RingtonePrefs.saveMessageRingtone(context, mRingtone);
				}
			}
		}

		if (alert) {
			Ringtone mAlarmTone = RingtonePrefs.getLastAlarmRingtone(context);
			if (mAlarmTone != null
					&& TextUtils.equals(mRingtone.getId(), mAlarmTone.getId())) {
				if(SystemRingtoneWriter.setAlarmRingtone(context, mRingtone)){
					hasSetting = true;
					RingtonePrefs.setCurrentAlarmId(context, mRingtone.getId());
					RingtonePrefs.saveAlarmRingtone(context, mRingtone);
				}
			}
		}
		// Sent once, however many types succeeded.
		if (hasSetting) {
			context.sendBroadcast(new Intent(
					"com.zaltatro.android.ring.manage_notifys"));
			context.sendBroadcast(new Intent(
					"com.zaltatro.android.ring.manage_notify"));
		}
		return hasSetting;
	}
}
