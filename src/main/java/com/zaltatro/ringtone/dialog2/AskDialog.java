/*
 * Shows a confirmation dialog with a prompt taken from a string resource. OK and Cancel both
 * report to the single listener the caller passes, which must tell them apart by view id. The
 * dialog never dismisses itself.
 */
package com.zaltatro.ringtone.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class AskDialog extends Dialog{

	private View.OnClickListener clickListener;
	
	public AskDialog(Context context,View.OnClickListener listener, int promoteTextId) {
		super(context, com.zaltatro.android.R.style.dialogStyle);
		clickListener = listener;
		setPromoteText(promoteTextId);
	}

	/**
	 * Sets the content view each time, so calling it again rebuilds the layout and reattaches the
	 * listener.
	 */
	void setPromoteText(int text){
		this.setContentView(com.zaltatro.android.R.layout.ring_ask_dialog_layout);
		TextView promote_tv = (TextView)this.findViewById(com.zaltatro.android.R.id.promote_text);
		promote_tv.setText(text);
		this.findViewById(com.zaltatro.android.R.id.ringtone_common_dialog_btn_cancel).setOnClickListener(clickListener);
		this.findViewById(com.zaltatro.android.R.id.ringtone_common_dialog_btn_ok).setOnClickListener(clickListener);
	}
}
