/*
 * Screen that loads member info and lets the user subscribe. On create it shows a loading panel
 * and sends msgLoadOrder as a worker message. handleWorkerMessage calls RingtoneApi and wraps the
 * returned RingtoneBeanCode in a result message, which onMainMessage turns into one of five
 * panels: loading, order, success, fail or no network. The open button and the success-panel
 * button both show a LoadingDialog and request opening the same way, while a tap on the no-network
 * panel starts the member-info load again.
 */
package com.zaltatro.ringtone.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.ringtone.entity.RingtoneBeanCode;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.LoadingDialog;

public class OpenMemberRingtoneActivity extends RingtoneBaseActivity implements View.OnClickListener {
    private LinearLayout orderLayout;
    private LinearLayout failLayout;
    private LinearLayout successLayout;
    private LinearLayout noInternetLayout;
    private Button openButton;
    private Button successButton;
    private View loadingBar;
    private TextView disText;
    private LoadingDialog loadingDialog;

    /**
     * Message codes shared by the worker and main handlers. Because they are final ints with
     * literal values, they can serve as switch case labels.
     */
    private final int msgLoadOpening = 1;
    private final int msgOpeningResult = 2;
    private final int msgLoadOrder = 3;
    private final int msgOrderResult = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_open_member_activity);
        initViews();
        startLoading();
    }

    public void startLoading() {
        showLoadingState();
        sendWorkerMessage(msgLoadOrder);
    }

    private void initViews() {
        initTitleBar();
        noInternetLayout = (LinearLayout) findViewById(R.id.no_internet_id);
        orderLayout = (LinearLayout) findViewById(R.id.open_color_ringtone_order);
        successLayout = (LinearLayout) findViewById(R.id.open_member_success);
        failLayout = (LinearLayout) findViewById(R.id.open_member_fail);
        loadingBar = findViewById(R.id.loading_bar);
        openButton = (Button) findViewById(R.id.open_color_ringtone_but);
        disText = (TextView) findViewById(R.id.ringtone_dis);
        successButton = (Button) findViewById(R.id.ringtone_click_item_success);
        openButton.setOnClickListener(this);
        noInternetLayout.setOnClickListener(this);
        successButton.setOnClickListener(this);
    }

    private void initTitleBar() {
        enableTitleDelegate();
        initDelegates();
        getTitleDelegate().setTitle("咪咕会员");
        getTitleDelegate().setMenuVisible(false);
    }


    @Override
    public void onClick(View v) {
        sendWorkerMessage(12546);
        int id = v.getId();
        if (id == R.id.open_color_ringtone_but) {
            // A new LoadingDialog is created on each tap, and the field keeps the latest one for
            // the opening result to dismiss.
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            sendWorkerMessage(msgLoadOpening);
        } else if (id == R.id.no_internet_id) {
            startLoading();
        } else if (id == R.id.ringtone_click_item_success) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            sendWorkerMessage(msgLoadOpening);
        }
    }

    /**
     * Each branch passes the request headers to the API and sends the result on as msg.obj of a
     * result message. A null result is still sent and is later shown as no network.
     */
    @Override
    protected void handleWorkerMessage(Message msg) {
        super.handleWorkerMessage(msg);
        int which = msg.what;
        switch (which) {
            case msgLoadOpening:
                RingtoneApi api = new RingtoneApi();
                RingtoneBeanCode openingRingtoneData = api.openMember(this, ToastUtil.getRequestHeaders(this));
                Message msgresult = new Message();
                msgresult.what = msgOpeningResult;
                msgresult.obj = openingRingtoneData;
                postToMainHandler(msgresult);
                break;


            case msgLoadOrder:
                RingtoneBeanCode memberInfo = new RingtoneApi().getMemberInfo(this, ToastUtil.getRequestHeaders(this));
                Message ordermsg = new Message();
                ordermsg.what = msgOrderResult;
                ordermsg.obj = memberInfo;
                handler.sendMessage(ordermsg);
                break;
        }
    }

    /**
     * Any obj that is not a RingtoneBeanCode, null included, is treated as a network failure.
     */
    @Override
    protected void onMainMessage(Message msg) {
        super.onMainMessage(msg);
        int which = msg.what;
        RingtoneBeanCode result;
        switch (which) {
            case msgOpeningResult:
                if (msg == null || !(msg.obj instanceof RingtoneBeanCode)) {
                    showNoNetworkState();
                } else {
                    result = (RingtoneBeanCode) msg.obj;
                    // On success the success panel is shown. Any other code shows the fail panel
                    // with the server's message and relabels the button to retry, so the next tap
                    // repeats the opening request.
                    if (result.isSuccess()) {
                        showSuccessState();
                    } else if (result.getCode().equals("100003")) {
                        showFailState();
                        disText.setText(result.getMessage());
                        successButton.setText("重试");
                    } else {
                        showFailState();
                        disText.setText(result.getMessage());
                        successButton.setText("重试");
                    }
                }

                // The dialog is dismissed on every opening result, after the panel has been
                // switched.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                break;

            case msgOrderResult:
                if (msg == null || !(msg.obj instanceof RingtoneBeanCode)) {
                    showNoNetworkState();
                } else {
                    result = (RingtoneBeanCode) msg.obj;
                    // Success, or code "100007" or "100008", counts as a usable reply, and the
                    // member type then decides: "1", "2" or "3" shows the success panel, anything
                    // else the order panel. Any other reply also shows the order panel.
                    if (result.isSuccess() || result.getCode().equals("100007") || result.getCode().equals("100008")) {
                        if (result.getMemberType().equals("1") || result.getMemberType().equals("2") || result.getMemberType().equals("3")) {
                            showSuccessState();
                        } else {
                            showOrderState();
                        }
                    } else {
                        showOrderState();
                    }
                }
                break;
        }
    }

    /**
     * Each show method makes exactly one of the five panels visible and hides the other four, so
     * the screen is always in a single state.
     */
    private void showLoadingState() {
        loadingBar.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        orderLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
    }

    private void showOrderState() {
        orderLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
    }

    private void showNoNetworkState() {
        successLayout.setVisibility(View.GONE);
        orderLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.VISIBLE);
    }

    private void showFailState() {
        successLayout.setVisibility(View.GONE);
        orderLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
    }

    private void showSuccessState() {
        successLayout.setVisibility(View.VISIBLE);
        orderLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);
    }

}
