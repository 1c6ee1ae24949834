/*
 * A confirmation dialog built on CommonDialog. setData stores the item and builds the content.
 * Pressing OK posts a message carrying the list position and that item to the caller's handler and
 * then dismisses, while cancel only dismisses. setData must run before show, because the content
 * and listeners are created there.
 */
package com.zaltatro.ringtone.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.util.CarrierUtil;

public class RingtoneUpgradeDialog extends CommonDialog {

  private TextView titleView;
  private TextView messageView;
  private String type;
  private Object data;
  private Handler handler;
  private int position;

  public RingtoneUpgradeDialog(Context context, String type,
      Handler handler, int position) {
    super(context, R.style.dialogStyle);
    this.type = type;
    this.handler = handler;
    this.position = position;
  }

  public void setData(Object resExtra) {
    this.data = resExtra;
    setupContent();
  }

  public void setupContent(){
    // setContentView comes first so CommonDialog finds both buttons before the listeners and texts
    // are applied to them.
    setContentView(R.layout.ring_color_ringtone_upgrade_dialog);
    setOkListener(buttonClickListener);
    setCancelListener(buttonClickListener);
    setOkText("");
    setCancelText("");
    setCanceledOnTouchOutside(false);

    messageView = (TextView) findViewById(R.id.mess);
    titleView = (TextView) findViewById(R.id.title_tx);
    String msgstr = "(彩铃删除后将不能使用)";
    String strFront = "";
    if (CarrierUtil.getCarrierCode(context).equals(""))
      msgstr = "(彩铃删除后将不能使用)";
    else if (CarrierUtil.getCarrierCode(context).equals(""))
      msgstr = "(炫铃删除后将不能使用)";

    // For this type the data is cast to Ringtone, so any other object passed with it throws
    // ClassCastException.
    if (type.equals("type_color_ringtone")) {
      // 彩铃升级
      Ringtone rt = (Ringtone) data;
      strFront += "" + rt.getTitle() + "";
    }
    titleView.setText(strFront);
    messageView.setText("" + msgstr);
  }

  private View.OnClickListener buttonClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      int id = v.getId();
      if (id == R.id.ringtone_common_dialog_btn_ok) {
        Message msg = handler.obtainMessage();
        // The receiving handler matches on this what value and reads the row from arg1 and the
        // item from obj.
        msg.what = 10649;
        msg.arg1 = position;
        msg.obj = data;
        handler.sendMessage(msg);
        dismiss();
      } else if (id == R.id.ringtone_common_dialog_btn_cancel) {
        dismiss();
      }
    }
  };
}
