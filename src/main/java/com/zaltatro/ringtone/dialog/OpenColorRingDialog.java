/*
 * Confirmation dialog for opening a colour-ring subscription. It shows carrier-specific wording,
 * the song name and price, and a monthly fee formatted from moneyCents. Ok calls the optional
 * OnConfirmCallback with the dialog's context and then closes the dialog, while cancel only closes
 * it.
 */
package com.zaltatro.ringtone.dialog;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.widget.CommonDialog;

public class OpenColorRingDialog extends CommonDialog {
    private Handler handler;
    private TextView priceText;
    private TextView descText;
    private int moneyCents;
    private String songPrice;
    private String songName;
    private OnConfirmCallback confirmCallback;

    public View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The callback runs before dismiss and is skipped when none has been set.
            if (confirmCallback != null) {
                confirmCallback.onConfirm(context);
            }
            dismiss();
        }
    };

    public OpenColorRingDialog(Context context, Handler handler, int money, String songprice, String songname) {
        super(context, R.style.dialogStyle);
        this.handler = handler;
        // All fields are assigned before initViews, which reads songName, songPrice and moneyCents
        // to fill in the texts.
        moneyCents = money;
        songPrice = songprice;
        songName = songname;
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.ring_open_color_ringtone_dialog);
        priceText = (TextView) findViewById(R.id.open_color_ringtone_dialog_txt);
        descText = (TextView) findViewById(R.id.open_color_ringtone_dialog_txt_dis);
        String t = "";
        // Only the carrier codes "unc" and "cmm" change the wording. For any other code t stays
        // empty and the layout's own texts remain.
        if (CarrierUtil.getCarrierCode(context).equals("unc")) {
            t = "· 订购炫铃";
            ((TextView) findViewById(R.id.open_color_ring_tv)).setText("· 开通炫铃功能");
            ((TextView) findViewById(R.id.color_ring_m)).setText("资费由中国联通收取");
        } else if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
            t = "· 订购彩铃";
            ((TextView) findViewById(R.id.open_color_ring_tv)).setText("· 开通彩铃功能");
            ((TextView) findViewById(R.id.color_ring_m)).setText("资费由中国移动收取");
        }
        // The song name is wrapped in a font tag so it shows in orange, followed by the song price
        // and the yuan sign.
        descText.setText(Html.fromHtml(t + "<font color=#FF6900>" + songName + "</font> " + songPrice + "元"));
        // The monthly fee is given in fen (1/100 yuan)
        if (moneyCents >= 100) {
            // For example, 500 gives "5元/月", 50 gives "0.5元/月" and 5 gives "0.05元/月". A negative
            // value sets no text and leaves the layout default in place.
            priceText.setText(moneyCents / 100 + "元/月");
        } else if (moneyCents >= 10) {
            priceText.setText("0." + moneyCents / 10 + "元/月");
        } else if (moneyCents > 0) {
            priceText.setText("0.0" + moneyCents + "元/月");
        } else if (moneyCents == 0) {
            priceText.setText("0元/月");
        }
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setCancelText("取消");
        setOkText("确定");
        // The listeners are the fields above, and confirmClickListener reads confirmCallback at
        // click time, so a callback set later through setConfirmCallback still takes effect.
        setOkListener(confirmClickListener);
        setCancelListener(cancelClickListener);
    }

    public void setConfirmCallback(OnConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    public static interface OnConfirmCallback {
        public void onConfirm(Context context);
    }
}
