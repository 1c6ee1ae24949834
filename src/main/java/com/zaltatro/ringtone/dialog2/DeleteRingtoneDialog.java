/*
 * Asks the user to confirm deleting one ringtone and reports the answer to the caller's Handler,
 * deleting nothing itself. OK sends a message with the ringtone in obj and position in arg1, then
 * dismisses; Cancel only dismisses. data must be a Ringtone: init casts it and reads its title, so
 * another type or null fails in the constructor.
 */
package com.zaltatro.ringtone.dialog2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.widget.CommonDialog;

public class DeleteRingtoneDialog extends CommonDialog {

	private TextView messageView, titleView;
	private Ringtone ringtone;
	private Handler handler;
	private Object data;
	private int position;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			int id = view.getId();
			if (id == R.id.ringtone_common_dialog_btn_ok) {
				Message msg = DeleteRingtoneDialog.this.handler.obtainMessage();
				// The receiving Handler recognises the delete request by this what code, so both
				// sides must use the same value.
				msg.what = 10649;
				msg.arg1 = position;
				msg.obj = ringtone;
				DeleteRingtoneDialog.this.handler.sendMessage(msg);
				dismiss();
			} else if (id == R.id.ringtone_common_dialog_btn_cancel) {
				dismiss();
			}
		}
	};

	/**
	 * @param handler
	 *            :给Activity发送消息
	 */
	public DeleteRingtoneDialog(Context context, Object data, Handler handler) {
		super(context, R.style.dialogStyle);
		this.data = data;
		this.handler = handler;
		init();
	}

	public void init() {
		setContentView(R.layout.ring_upgrade_dialog);
		setOkListener(clickListener);
		setCancelListener(clickListener);
		setOkText("确定");
		setCancelText(getContext().getString(R.string.later));
		setCanceledOnTouchOutside(false);
		messageView = (TextView) findViewById(R.id.mess);
		titleView = (TextView) findViewById(R.id.title_tx);
		String title = "删除";
		String msg = "";
		// The cast runs after the buttons are wired, but still inside the constructor, so bad data
		// aborts construction.
		ringtone = (Ringtone) data;
		msg += "删除铃声：" + ringtone.getTitle();
		titleView.setText(title);
		messageView.setText("" + msg);

	}
}
