/*
 * Help screen made of one padded TextView holding the ringtone-setting help text, with no layout
 * file.
 */
package com.zaltatro.ringtone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.ringtone.delegate.DelegateFragment;

/** How to set and manage ringtones. */
public class KGHelpSettingFragment extends DelegateFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView help = new TextView(getActivity());
		// 16 dp in pixels: at density 2.0 this is 32 px on each side; the cast truncates
		// fractions.
		int pad = (int) (16 * getActivity().getResources().getDisplayMetrics().density);
		help.setPadding(pad, pad, pad, pad);
		help.setText(R.string.ring_help_setting);
		return help;
	}
}
