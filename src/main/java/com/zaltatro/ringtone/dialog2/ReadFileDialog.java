/*
 * Shows a progress dialog that the back key and outside touches cannot close. It has a bar and two
 * labels, a percent text and a value-over-max text, and setProgress updates all three together.
 */
package com.zaltatro.ringtone.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltatro.android.R;

public class ReadFileDialog extends Dialog{

	private ProgressBar progressBar;
	private TextView progressText,secondaryProgressText;
	
	public ReadFileDialog(Context context) {
		super(context, R.style.dialogStyle);
		init();
	}
	
	private void init(){
		setContentView(R.layout.ring_readfile);
		progressBar = (ProgressBar) findViewById(R.id.mProgressBar);
		progressText = (TextView) findViewById(R.id.Progress);
		secondaryProgressText = (TextView) findViewById(R.id.SecondaryProgress);
		setCanceledOnTouchOutside(false);
		// Starting at 0 makes the labels read "0%" and "0/max" before any update.
		setProgress(0);
		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}

	/**
	 * The percent label shows pro as given, so it is a true percentage only while the bar's max is
	 * 100; pro 30 with max 200 shows "30%" and "30/200".
	 */
	public void setProgress(int pro){
		progressBar.setProgress(pro);
		progressText.setText(pro+"%");
		secondaryProgressText.setText(pro+"/"+progressBar.getMax());
	}
	
	public long getMaxProgress(){
		return progressBar.getMax();
	}
	
}
