/*
 * A yes/no dialog on ring_ask_dialog_layout whose prompt starts from a string resource that
 * setMessage can replace. Each button dismisses first and then calls the listener if one is set;
 * with no listener the buttons only close the dialog.
 */
package com.zaltatro.ringtone.dialog2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.ringtone.widget.CommonDialog;

/** Asks the user to confirm going on; OK and cancel each tell the listener and close. */
public class ConfirmDialog extends CommonDialog {

	public interface ConfirmListener {
		void onConfirm();

		void onCancel();
	}

	private ConfirmListener listener;

	public ConfirmDialog(Context context) {
		super(context, R.style.dialogStyle);
		setContentView(R.layout.ring_ask_dialog_layout);
		((TextView) findViewById(R.id.promote_text)).setText(R.string.ring_confirm_verify_phone);
		setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before the callback, so the dialog is already closed when onConfirm
				// runs.
				dismiss();
				if (listener != null) {
					listener.onConfirm();
				}
			}
		});
		setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
	}

	public void setMessage(String message) {
		((TextView) findViewById(R.id.promote_text)).setText(message);
	}

	/**
	 * Read at click time, so it may be set or replaced after construction.
	 */
	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}
}
