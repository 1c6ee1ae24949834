/*
 * A title-less base dialog whose content layout must hold an OK button and a cancel button with
 * fixed ids. Each time content is set, onContentChanged looks both up, throws if either is
 * missing, and makes cancel dismiss. The protected setters use those buttons, so subclasses may
 * call them only after setContentView.
 */
package com.zaltatro.ringtone.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zaltatro.android.R;

public class CommonDialog extends Dialog {

  protected Context context;
  private Button okButton;
  private Button cancelButton;

  private View.OnClickListener dismissListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      CommonDialog.this.dismiss();
    }
  };

  public CommonDialog(Context context, int theme) {
    super(context, theme);
    this.context = context;
    // Requested in the constructor because window features must be requested before any content is
    // set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  @Override
  public void onContentChanged() {
    super.onContentChanged();

    okButton = (Button) findViewById(R.id.ringtone_common_dialog_btn_ok);
    if (okButton == null) {
      throw new RuntimeException(
          "Your content must have a ImageButton whose id attribute is 'R.id.ringtone_common_dialog_btn_ok'");
    }
    cancelButton = (Button) findViewById(R.id.ringtone_common_dialog_btn_cancel);
    if (cancelButton == null) {
      throw new RuntimeException(
          "Your content must have a ImageButton whose id attribute is 'R.id.ringtone_common_dialog_btn_cancel'");
    }

    // Default behaviour only; a later setCancelListener call replaces it.
    cancelButton.setOnClickListener(dismissListener);
  }

  protected void setOkListener(View.OnClickListener listener) {
    okButton.setOnClickListener(listener);
  }

  protected void setCancelListener(View.OnClickListener listener) {
    cancelButton.setOnClickListener(listener);
  }

  protected void setCancelText(String str) {
    cancelButton.setText(str);
  }

  protected void setOkText(String str) {
    okButton.setText(str);
  }
}
