/*
 * Opens the ringtone home screen by naming KGRingtoneMainFragment in the launch intent.
 */
package com.zaltatro.ringtone.activity;

import android.os.Bundle;

import com.zaltatro.common.base.FragmentHostActivity;
import com.zaltatro.common.base.FragmentLauncher;
import com.zaltatro.ringtone.fragment.KGRingtoneMainFragment;

/** The start: the ringtone home screen in the host's fragment activity. */
public class RingtoneLauncherActivity extends FragmentHostActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extra is set before super.onCreate, so it is already in the intent when the host's
		// creation runs.
		getIntent().putExtra(FragmentLauncher.EXTRA_FRAGMENT, KGRingtoneMainFragment.class.getName());
		super.onCreate(savedInstanceState);
	}
}
