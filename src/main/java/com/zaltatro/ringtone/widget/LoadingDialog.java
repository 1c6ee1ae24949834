/*
 * A loading dialog that inflates its layout on construction and swallows the back key, so only
 * code can close it. showWithMessage shows it first and then fills in the message text.
 */
package com.zaltatro.ringtone.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.android.R;

public class LoadingDialog extends Dialog {

  private ImageView loadingImage;

  public LoadingDialog(Context context) {
    super(context, R.style.dialogStyle);
    initView();
  }

  private void initView() {
    setContentView(R.layout.ring_my_loading);
    loadingImage = (ImageView) findViewById(R.id.scanning_img);

    setOnKeyListener(new OnKeyListener() {
      
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
          // Consuming the back key keeps the dialog open until it is dismissed in code.
          return true;
        }
        return false;
      }
    });
  }

  public void showWithMessage(String res) {
    super.show();
    TextView loadingMessage = (TextView) findViewById(R.id.footer_Message);
    loadingMessage.setText(res);
  }
}
