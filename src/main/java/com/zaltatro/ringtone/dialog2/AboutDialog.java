/*
 * Shows a modal message dialog whose only way out is its OK button. Cancelling, outside touches
 * and the back key are all blocked. OK dismisses the dialog and then finishes the activity that
 * created it. The layout is inflated in the constructor, so the views exist once construction
 * returns.
 */
package com.zaltatro.ringtone.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltatro.android.R;

public class AboutDialog extends Dialog{

	private Button okButton;
	private CharSequence message;
	private CharSequence title;
	private TextView titleView ,messageView ;
	private Activity activity;

	private View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.common_dialog_btn_ok) {
				dismiss();
				// Finishing here closes the owning screen as well; a null activity skips that
				// step.
				if (AboutDialog.this.activity != null) {
					AboutDialog.this.activity.finish();
				}
			}
		}
	};

	public AboutDialog(Activity context,
			CharSequence message,CharSequence title) {
		super(context, R.style.dialogStyle);
		this.activity = context;
		this.message = message;
		this.title = title;
		init();
	}

	private void init(){
		setContentView(R.layout.ring_aboutdialog);
		// The title goes into the view with id msg and the message into the one with id
		// search_view_mEditText.
		titleView = (TextView) findViewById(R.id.msg);
		messageView = (TextView) findViewById(R.id.search_view_mEditText);
		okButton = (Button) findViewById(R.id.common_dialog_btn_ok);
		okButton.setOnClickListener(okClickListener);
		messageView.setText(message);
		titleView.setText(title);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true consumes back, so it neither cancels the dialog nor reaches the
				// activity.
				return keyCode==KeyEvent.KEYCODE_BACK;
			}
		});
	}
}
