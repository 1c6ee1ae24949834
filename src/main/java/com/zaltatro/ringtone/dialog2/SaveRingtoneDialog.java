/*
 * Asks for a file name for a ringtone, prefilled with a default. A non-empty name goes to the
 * caller's Handler as message what 1 with the name in obj. The same Handler opens the soft
 * keyboard 500 ms after construction, so it must not be null. Confirming also starts a statistics
 * report on a background thread, then dismisses. An empty name only shows a toast and keeps the
 * dialog open.
 */
package com.zaltatro.ringtone.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.ToastUtil;

public class SaveRingtoneDialog extends Dialog {

	private Handler handler;
	private String defaultName;
	private Button okButton, cancelButton;
	private EditText nameEdit;
	private InputMethodManager inputMethodManager;
	private Activity activity;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			// A message is obtained on every click but sent only for a non-empty name on OK.
			Message msg = handler.obtainMessage();
			int id = view.getId();
			if (id == R.id.ringtone_common_dialog_btn_ok) {
				CharSequence title = nameEdit.getEditableText().toString();
				// Only the empty string is rejected; a name of spaces passes.
				if (title.length() <= 0) {
					ToastUtil.show(getContext(), getContext().getString(
							R.string.set_music_filename),
							Toast.LENGTH_SHORT);
					// Returning here skips the hide call at the end, so the keyboard stays up for
					// a retry.
					return;
				}
				msg.what = 1;
				msg.obj = title;
				handler.sendMessage(msg);
				inputMethodManager.hideSoftInputFromWindow(
						nameEdit.getWindowToken(), 0);
				// The report runs on its own thread so the click does not wait for it; its result
				// is ignored.
				new Thread() {
					@Override
					public void run() {
						new RingtoneApi().sendStatistics(activity, 5, 2);
					}
				}.start();
				dismiss();
			} else if (id == R.id.ringtone_common_dialog_btn_cancel) {
				dismiss();
			}
			// Runs after either button, so Cancel also hides the keyboard.
			inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		}
	};

	public SaveRingtoneDialog(Activity context, Handler zmHandler,
			String defaultName) {
		super(context, R.style.dialogStyle);
		this.handler = zmHandler;
		this.defaultName = defaultName;

		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.activity = context;
		init();
	}

	private void init() {
		setContentView(R.layout.ring_savedialog);
		okButton = (Button) findViewById(R.id.ringtone_common_dialog_btn_ok);
		cancelButton = (Button) findViewById(R.id.ringtone_common_dialog_btn_cancel);
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		nameEdit = (EditText) findViewById(R.id.search_view_mEditText);
		nameEdit.setText(defaultName);
		nameEdit.requestFocus();

		// The keyboard is requested after a delay, when the dialog has had time to show, because
		// showSoftInput needs the field focused in a visible window.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				inputMethodManager.showSoftInput(nameEdit, 0);

			}
		}, 500);

		// Back or an outside touch closes the dialog without sending a message and without the
		// explicit keyboard hide the buttons do.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});

	}

	
}
