/*
 * Shows a save confirmation screen titled "保存" with its back control hidden. Its one button opens
 * the download fragment through FragmentLauncher and finishes this activity, so the user does not
 * come back to it.
 */
package com.zaltatro.ringtone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltatro.android.R;
import com.zaltatro.common.base.FragmentLauncher;
import com.zaltatro.ringtone.fragment.KGRingtoneDownloadFragment;

public class SaveOKActivity extends RingtoneBaseActivity {
	private Button navigateDownloadButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initDownloadButton, or findViewById finds no button.
		this.setContentView(R.layout.ring_save_ok_fragment);
		initDownloadButton();
		setupToolbar();
	}
	
	private void setupToolbar(){
		// Delegates must be initialised before the title delegate is enabled and used.
		initDelegates();
		enableTitleDelegate();
		getTitleDelegate().setTitle("保存");
		getTitleDelegate().setBackVisible(false);
	}
	
	private void initDownloadButton(){
		navigateDownloadButton = (Button)findViewById(R.id.ring_navigate_download_page);
		navigateDownloadButton.setOnClickListener(downloadClickListener);
	}
	
	private View.OnClickListener downloadClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			FragmentLauncher.startFragment(KGRingtoneDownloadFragment.class, null);
			finish();
		}
	};
}
