/*
 * Pauses the ringtone preview when the system reports its dialogs were closed by the home key.
 */
package com.zaltatro.ringtone.recevier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltatro.ringtone.app.RingtonePlaybackProxy;

/** When the home key closes the system dialogs, the ringtone preview pauses. */
public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {

	private static final String REASON_HOME_KEY = "homekey";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both tests must pass. The same action sent for any other "reason" extra, or with none,
		// leaves playback running.
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
				&& REASON_HOME_KEY.equals(intent.getStringExtra("reason"))) {
			RingtonePlaybackProxy.pause();
		}
	}
}
