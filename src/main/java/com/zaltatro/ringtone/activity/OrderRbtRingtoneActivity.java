/*
 * Screen for ordering one color ringtone, passed in through the launching intent, with a
 * main-thread Handler for views and a HandlerThread for blocking network calls. On start it checks
 * member status (carrier code "cmm" only) and open state, then shows the price panel. Tapping
 * order either sends the order at once, when stateChecked or isMember is set, or first shows a
 * confirm dialog whose callback opens the service and then chains into the order. Worker results
 * come back as uiHandler messages, which set the shared fields orderResult, orderState, isMember
 * and stateChecked that showOrderResult and onClick branch on. Broadcasts can mark the user as a
 * member or close the screen.
 */
package com.zaltatro.ringtone.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmsc.cmmusic.init.InitCmmInterface;
import com.zaltatro.android.R;
import com.zaltatro.common.base.FragmentLauncher;
import com.zaltatro.common.module.ringtone.model.ColorRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.delegate.DelegateActivity;
import com.zaltatro.ringtone.entity.RingtoneBeanCode;
import com.zaltatro.ringtone.fragment.ManageDetailFragment;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.dialog.OpenColorRingDialog;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.DateUtil;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.LoadingDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * 彩铃订购页面
 */
public class OrderRbtRingtoneActivity extends DelegateActivity implements
		View.OnClickListener {

	// 相关布局
	private LinearLayout failLayout, successLayout, noSearchLayout,
			loadingLayout, noInternetLayout, vipPriceLayout, orderItemLayout,
			mainLayout, openOrOrderFailLayout;
	// 没有数据界面的提示TextView
	private TextView noSearchText;

	private TextView priceText, failDisText, songNameText, singerNameText,
			priceLabelText, priceValueText, validityText, orderFailDisText,
			openText, lineDelText;
	private Button successButton, againButton, orderButton,
			openOrOrderAgainButton;
	/**
	 * Read from the intent extras in onCreate and dereferenced by initViews, so the extra must
	 * hold a Ringtone; it is the object posted as msg.obj with MSG_ORDER_RINGTONE.
	 */
	private Ringtone ringtone;// 定义选中的实体对象

	/**
	 * Posted to the worker by doOrder, and by MSG_STATE_RESULT once the service is open; it makes
	 * the worker send the order request.
	 */
	private final int MSG_ORDER_RINGTONE = 1;
	// 彩铃订购结果消息
	private final int MSG_ORDER_RESULT = 2;
	// 确认订购对话框后发起的请求
	private final int MSG_QUERY_STATE = 3;
    // 上一请求的结果消息
	private final int MSG_STATE_RESULT = 4;
    // 移动用户信息查询
	private final int MSG_QUERY_ORDER = 5;
	// 用户信息查询结果
	private final int MSG_ORDER_INFO_RESULT = 6;
    // 查询开通状态
	private final int MSG_QUERY_OPEN = 9;
    // 开通状态查询结果
	private final int MSG_OPEN_RESULT = 10;
    // 移动用户点击订购时发送的请求
	private final int MSG_SUBMIT_ORDER = 11;
	
	/**
	 * Serial worker queue, so the network requests run one at a time in the order they were
	 * posted; its looper is quit in onDestroy.
	 */
	protected HandlerThread workerThread;
	protected WorkerHandler workerHandler;
	/**
	 * Last result from an order or open-service request, assigned only on the main thread in
	 * handleUiMessage; showOrderResult and the retry buttons in onClick branch on its code.
	 */
	private RingtoneBeanCode orderResult;

	/**
	 * Set true by a member-info reply whose member type is 1, 2 or 3, or by the member-state
	 * broadcast; the shown code never sets it back to false. While true, doOrder skips the confirm
	 * dialog and prices show the discount.
	 */
	private boolean isMember = false;
	private boolean isMonthly = false;
	// 会员折扣
	private int discountRate = 7;

	private OpenColorRingDialog orderDialog;
	private int ctid;
	/**
	 * A new dialog is created by doOrder or the confirm callback on each order, and it is
	 * dismissed when MSG_ORDER_RESULT or a failing MSG_STATE_RESULT arrives.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Only ever assigned here; while true, a successful order (or code 100003) also sets the
	 * ringtone as the default and saves it to prefs.
	 */
	private boolean useDefaultFlow = true;// 是否设置默认彩铃切换到该彩铃

	/**
	 * 是否已开通彩铃业务
	 */
	private boolean stateChecked = false;

    // 订购结果界面状态 -1:直接订购 0:开通失败 1:开通后订购
	private int orderState = -1;

	private boolean autoRefresh = true;
	/**
	 * Used as the Context for every API call and toast, including those made on the worker thread.
	 */
	private Activity activity;

	private Handler uiHandler;

	/**
	 * getIntent().getExtras() must not be null, and it must carry "ctid" and "ColorRingtoneBean";
	 * init() runs last because it reads ringtone.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_order_color_ringtone_activity);
		ctid = getIntent().getExtras().getInt("ctid");
        ringtone = (Ringtone) getIntent().getExtras().getSerializable(
                "ColorRingtoneBean");
		activity = getActivity();
		init();
	}

	/**
	 * 初始化
	 */
	public void init() {
		// The order matters: the handlers must exist before initViews, and initViews must run
		// before queryOrderState, which calls showLoading on the views and posts to workerHandler.
		initActionBar();

        //用于处理界面的handler
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
                handleUiMessage(msg);
			}
		};

        //辅助线程
        workerThread = new HandlerThread("activity worker:"
                + getClass().getSimpleName());
        // The thread is started before getLooper(), which waits for the started thread to prepare
        // its looper.
        workerThread.start();
        workerHandler = new WorkerHandler(workerThread.getLooper());

		initViews();// 初始化各种View

		// Starts the status query chain; its results come back through uiHandler as
		// MSG_ORDER_INFO_RESULT and MSG_OPEN_RESULT.
		queryOrderState();// 界面操作
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaltatro.android.color_member_state");// 更改已经是会员标识
		filter.addAction("com.zaltatro.android.order_color_back_state");// 返回并关闭页面
		filter.addAction("com.zaltatro.android.ringtone.load_play");
		// Registered here and unregistered in onDestroy.
		registerReceiver(stateReceiver, filter);
	}

	/**
	 * 初始化各种View
	 */
	private void initViews() {
        // 返回的主要界面main
		mainLayout = (LinearLayout) findViewById(R.id.order_color_ringtone_main);
		loadingLayout = (LinearLayout) findViewById(R.id.ringtone_loading_order);// 加载界面
		noInternetLayout = (LinearLayout) findViewById(R.id.no_internet_id);// 没网界面
		noSearchLayout = (LinearLayout) findViewById(R.id.no_search_id);// 没有搜索界面
		// Tapping the no-data view posts message 15, which re-checks the carrier environment
		// before querying again.
		noSearchLayout.setOnClickListener(this);
		noSearchText = (TextView) findViewById(R.id.common_no_search);
		noSearchText.setText(getResources().getString(
				R.string.color_no_data));

		songNameText = (TextView) findViewById(R.id.order_color_ringtone_song_name);// 彩铃名字
		singerNameText = (TextView) findViewById(R.id.order_color_ringtone_singer_name);// 歌手名字
		priceLabelText = (TextView) findViewById(R.id.order_color_ringtone_price_one);// 价格
		priceValueText = (TextView) findViewById(R.id.order_color_ringtone_price_two);// 价格
		validityText = (TextView) findViewById(R.id.order_color_ringtone_crbtValidity);// 彩铃有效期
		openText = (TextView) findViewById(R.id.order_color_ringtone_open);// 彩铃开通
		vipPriceLayout = (LinearLayout) findViewById(R.id.order_color_ringtone_lin);
		orderButton = (Button) findViewById(R.id.order_color_ringtone_order_but);
		lineDelText = (TextView) findViewById(R.id.line_del);// 横删除

		noInternetLayout.setOnClickListener(this);
		orderButton.setOnClickListener(this);

		// ringtone must be non-null here, or this line throws.
		songNameText.setText(ringtone.getTitle());
		singerNameText.setText(ringtone.getSingerName());
		// Validity is formatted only when it is non-empty; showMainLayout later formats it without
		// this check.
		if (!TextUtils.isEmpty(ringtone.getValidity())) {
			validityText.setText(DateUtil.formatDate(ringtone.getValidity()));
		}
		// 订购成功失败
		orderItemLayout = (LinearLayout) findViewById(R.id.order_color_ringtone_success_item);
		successLayout = (LinearLayout) findViewById(R.id.order_color_ringtone_success);
		failLayout = (LinearLayout) findViewById(R.id.order_color_ringtone_fail);
		openOrOrderFailLayout = (LinearLayout) findViewById(R.id.open_or_order_color_ringtone_fail);

		priceText = (TextView) findViewById(R.id.ringtone_price);// 成功
		failDisText = (TextView) findViewById(R.id.ringtone_fail_dis);// 失败提示
		orderFailDisText = (TextView) findViewById(R.id.order_ringtone_fail_dis);
		successButton = (Button) findViewById(R.id.ringtone_click_item_success);
		againButton = (Button) findViewById(R.id.ringtone_click_item_again);
		openOrOrderAgainButton = (Button) findViewById(R.id.open_or_order_ringtone_click_item_again);

		successButton.setOnClickListener(this);
		againButton.setOnClickListener(this);
		openOrOrderAgainButton.setOnClickListener(this);
		ImageView imageView = (ImageView) findViewById(R.id.img_sms_state_tag);
		// Carrier codes "cmm" and "unc" get their own icon and wording; any other code keeps the
		// layout's default texts.
		if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
			imageView
					.setBackgroundResource(R.drawable.ring_adapter_item_rbt);
			orderButton.setText("彩铃订购");
			successButton.setText("查看已订购彩铃");
			openOrOrderAgainButton.setText("更多彩铃");
			againButton.setText("重试订购彩铃");
			TextView orderTip = (TextView) findViewById(R.id.order_ringtone_fail_dis_tv);
			orderTip.setText("彩铃订购失败");
			TextView openTip = (TextView) findViewById(R.id.open_color_ringtone_success_tv);
			openTip.setText("开通彩铃功能成功");
			TextView retryTip = (TextView) findViewById(R.id.ring_order_color_error_tv);
			retryTip.setText("彩铃订购失败");
		} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
			imageView
					.setBackgroundResource(R.drawable.ring_adapter_item_rbt_unicom);
			orderButton.setText("炫铃订购");
			successButton.setText("查看已订购炫铃");
			openOrOrderAgainButton.setText("更多炫铃");
			againButton.setText("重试订购炫铃");
			TextView orderTip = (TextView) findViewById(R.id.order_ringtone_fail_dis_tv);
			orderTip.setText("炫铃订购失败");
			TextView openTip = (TextView) findViewById(R.id.open_color_ringtone_success_tv);
			openTip.setText("开通炫铃功能成功");
			TextView retryTip = (TextView) findViewById(R.id.ring_order_color_error_tv);
			retryTip.setText("炫铃订购失败");
		}
	}

	/**
	 * 初始化标题栏
	 */
    private void initActionBar(){

		initDelegates();
		enableTitleDelegate();

		// Titles the screen "订购" and turns off the title bar's right-hand element.
		getTitleDelegate().setTitle("订购");
		getTitleDelegate().setRight(false);
	}
	
    /** 初始化按钮的监听事件 */
	@Override
	public void onClick(View v) {
		// 统计
		sendWorkerEmptyMessage(12);
		// Message 12 (statistics) was already queued above for every click, before the view is
		// told apart.
		int id = v.getId();
		if (id == R.id.order_color_ringtone_order_but) {
			// 彩铃订购
			if (CarrierUtil.getCarrierCode(this).equals("cmm")) {
				// For "cmm" the report message is queued before doOrder posts its order, and the
				// worker runs them in that order; the report goes out even if doOrder stops at the
				// expiry check or shows the dialog.
				Message msg = new Message();
				msg.what = MSG_SUBMIT_ORDER;
				sendWorkerMessage(msg);
			}
			doOrder();
		} else if (id == R.id.no_internet_id) {
			// 没有网络界面
			queryOrderState();
		} else if (id == R.id.ringtone_click_item_success) {
			// 我的铃声
			Bundle bundle = new Bundle();
			// Opens the ordered-ringtone manager in its color-ringtone mode, then closes this
			// screen.
			bundle.putString("type", "type_color_ringtone");
			FragmentLauncher.startFragment(ManageDetailFragment.class, bundle);
			finish();
		} else if (id == R.id.ringtone_click_item_again) {
			// 再次订购
			if (orderResult.getCode().equals("100001")
					|| orderResult.getCode().equals("100002")) {
				// 更多彩铃，更多铃声
				return;
			}
			else if (orderResult.getCode().equals("100003")) {
				// 查看已经订购的彩铃
				Bundle bundle = new Bundle();
				// Code 100003 on the retry button leads to the ordered-ringtone manager, not to
				// another order.
				bundle.putString("type", "type_color_ringtone");
				FragmentLauncher.startFragment(ManageDetailFragment.class, bundle);
				finish();
			} else if (orderResult.getCode()
					.equals("100004")) {
				// 查看已经订购的彩铃
				Bundle bundle = new Bundle();
				// Code 100004 is handled the same way as 100003.
				bundle.putString("type", "type_color_ringtone");
				FragmentLauncher.startFragment(ManageDetailFragment.class, bundle);
				finish();
			} else {
				// Any code not listed above retries the order through doOrder, so the open-state
				// gate applies again.
				doOrder();
			}
		} else if (id == R.id.open_or_order_ringtone_click_item_again) {
			// 开通彩铃，订购彩铃,更多彩铃
			if (orderResult.getCode()
					.equals("100002")) {
				// 更多铃声
			} else if (orderResult.getCode().equals("109999")) {
				// Code 109999 on this panel just closes the screen.
				finish();
			} else if (orderResult.getCode()
					.equals("100003")) {
				// 查看已经订购的彩铃
				Bundle bundle = new Bundle();
				bundle.putString("type", "type_color_ringtone");
				FragmentLauncher.startFragment(ManageDetailFragment.class, bundle);
				finish();
			} else {
				// Codes 100002, 109999 and 100003 are handled above; every other code orders
				// again.
				doOrder();
			}
		} else if (id == R.id.no_search_id) {
			// 没有搜索到数据
			showLoading();
			// Sent directly, with no null check on workerHandler.
			workerHandler.sendEmptyMessage(15);
		}
	}

	/**
	 * 辅助线程的handler，用于处理请求数据等阻塞操作
	 */
	public class WorkerHandler extends Handler {
		/**
		 * Bound to workerThread's looper, so handleMessage runs off the main thread.
		 */
		WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handleWorkerMessage(msg);
		}
	}

	/**
	 * Runs on the worker thread: each case makes a blocking request and hands the result to
	 * uiHandler, or switches to the main thread with runOnUiThread, because views may only be
	 * changed on the main thread.
	 */
	protected void handleWorkerMessage(Message msg) {
		Message ordermsg;
		switch (msg.what) {
		case MSG_ORDER_RINGTONE:
			// 彩铃订购
			if (msg != null && msg.obj instanceof Ringtone) {
                // Stays null when getOrderUrl throws a timeout, IO or JSON exception; the null is
                // posted as msg.obj, fails the instanceof test in MSG_ORDER_RESULT, and the user
                // sees the "无法连接到服务器或网络" toast.
                RingtoneBeanCode openingRingtoneData = null;
				Ringtone mColorRingtoneBean = (Ringtone) msg.obj;
				try {
					String price = "0";
					// Price as an int: members get (int)(10 × price × discountRate) and others get
					// (int)(100 × price); for price 2.0 that is 140 and 200.
					if (isMember) {
						price = String.valueOf((int) (10.0F * DateUtil
								.parsePrice(mColorRingtoneBean.getPrice())
								.floatValue() * discountRate));
					} else {
						price = String.valueOf((int) (100.0F * DateUtil
								.parsePrice(mColorRingtoneBean.getPrice())
								.floatValue()));
					}
					openingRingtoneData = new RingtoneApi()
							.getOrderUrl(activity, ToastUtil
									.getRequestHeaders(activity),
									mColorRingtoneBean.getId());
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (useDefaultFlow) {
					if (openingRingtoneData != null) {
						// On success, or on code 100003, a second request sets the same ringtone
						// as the default. It runs before the result is posted, so the result
						// screen waits for both requests.
						if (openingRingtoneData.isSuccess()
								|| openingRingtoneData.getCode().equals(
										"100003")) {
							RingtoneBeanCode openingRingtoneDatadefault = new RingtoneApi()
									.setDefaultRingtone(activity,
											ToastUtil
													.getRequestHeaders(activity),
											mColorRingtoneBean.getId());
							// A failed default-setting request changes nothing here; the order
							// result below is still posted with the first response.
							if (openingRingtoneDatadefault != null
									&& openingRingtoneDatadefault.isSuccess()) {
								// Saves the new default as a ColorRingtone of type 1 with the
								// default request's code, then broadcasts so the manager screen
								// refreshes its default.
								ColorRingtone mOrderedColorRingtoneBean = new ColorRingtone();
								mOrderedColorRingtoneBean.setType(1);
								mOrderedColorRingtoneBean
										.setCode(openingRingtoneDatadefault
												.getCode());
								mOrderedColorRingtoneBean.setName(mColorRingtoneBean.getTitle());
								mOrderedColorRingtoneBean.setRingId(mColorRingtoneBean.getId());
								RingtonePrefs.saveColorRingtone(activity,
										mOrderedColorRingtoneBean);
								// 刷新彩铃管理(设置默认彩铃切换到刚订到的彩铃上)
								sendBroadcast(new Intent(
										"com.zaltatro.android.manager_default_color_message"));
							}
							ordermsg = new Message();
							ordermsg.what = MSG_ORDER_RESULT;
							ordermsg.obj = openingRingtoneData;
							uiHandler.sendMessage(ordermsg);
						} else {
							ordermsg = new Message();
							ordermsg.what = MSG_ORDER_RESULT;
							ordermsg.obj = openingRingtoneData;
							// Drops any MSG_ORDER_RESULT still waiting in the main queue, so only
							// this newest result is shown.
							uiHandler.removeMessages(MSG_ORDER_RESULT);
							uiHandler.sendMessage(ordermsg);
						}
					} else {
						ordermsg = new Message();
						ordermsg.what = MSG_ORDER_RESULT;
						ordermsg.obj = openingRingtoneData;
						uiHandler.removeMessages(MSG_ORDER_RESULT);
						uiHandler.sendMessage(ordermsg);
					}
				} else {
					ordermsg = new Message();
					ordermsg.what = MSG_ORDER_RESULT;
					ordermsg.obj = openingRingtoneData;
					uiHandler.removeMessages(MSG_ORDER_RESULT);
					uiHandler.sendMessage(ordermsg);
				}
			}
			break;
		case MSG_QUERY_STATE:
                // Opens the service after the user confirms the dialog; the reply goes to
                // MSG_STATE_RESULT, which decides whether to chain into the order. Exceptions are
                // not caught in this case.
                RingtoneBeanCode mRingtoneBeanCode = new RingtoneApi()
					.openService(activity, ToastUtil
							.getRequestHeaders(activity));
			ordermsg = new Message();
			ordermsg.what = MSG_STATE_RESULT;
			ordermsg.obj = mRingtoneBeanCode;
			uiHandler.sendMessage(ordermsg);
			break;
		case MSG_QUERY_ORDER:
            //移动用户信息查询
                RingtoneBeanCode memberInfo = new RingtoneApi()
					.getMemberInfo(activity, ToastUtil
							.getRequestHeaders(activity));
			ordermsg = new Message();
			ordermsg.what = MSG_ORDER_INFO_RESULT;
			ordermsg.obj = memberInfo;
			uiHandler.sendMessage(ordermsg);
			break;
		case MSG_QUERY_OPEN:
                //查询开通状态
                RingtoneBeanCode openInfo = new RingtoneApi()
					.getDefaultRingInfo(activity, ToastUtil
							.getRequestHeaders(activity));
			ordermsg = new Message();
			ordermsg.what = MSG_OPEN_RESULT;
			ordermsg.obj = openInfo;
			uiHandler.sendMessage(ordermsg);
			break;
		case MSG_SUBMIT_ORDER:
			// 移动的订购提交接口
			new RingtoneApi().reportRingtone(activity, ringtone,
					ToastUtil.getRequestHeaders(activity));
			break;
		case 12:
			// 发送统计消息
            new RingtoneApi().sendStatistics(getActivity(), 8, 0);
			break;

        case 13:
            //刷新界面
            uiHandler.sendEmptyMessage(14);
            break;

		case 15:
			// 初始化移动环境
			if (CarrierUtil.getCarrierCode(context).equals("cmm")
					&& (!InitCmmInterface.initCheck(context))) {
				Header[] headers = ToastUtil
						.getRequestHeaders(activity);
				String key = headers[0].getName();
				String value = headers[0].getValue();
				HashMap<String, String> alyscArgs = new HashMap<String, String>();
				alyscArgs.put(key, value);
				@SuppressWarnings("deprecation")
				Hashtable<String, String> table = InitCmmInterface
						.initCmmEnv(context);

				// A missing table or missing "code" key is treated as no network; a present code
				// other than 0 or 5 shows the no-data view.
				if (table != null && table.containsKey("code")) {
					// 返回0或5说明正常
					String code = table.get("code");
					if (code.equals("0") || code.equals("5")) {
						// 界面操作须在主线程执行
						runOnUiThread(new Runnable() {
							public void run() {
								queryOrderState();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								noSearchText
										.setText(getResources()
												.getString(
														R.string.color_no_data));
								showNoSearch();
							}
						});
					}
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							ToastUtil.show(activity,
									getResources().getString(
											R.string.no_intent), 0);
							showNoInternet();
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						queryOrderState();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the main thread; each case turns a worker result into a view state or a follow-up
	 * worker message.
	 */
	protected void handleUiMessage(Message msg) {
		switch (msg.what) {
		case MSG_ORDER_RESULT:
			if (msg != null && msg.obj instanceof RingtoneBeanCode) {
				// Saved so the retry buttons in onClick can branch on the same code later.
				orderResult = (RingtoneBeanCode) msg.obj;
				// Every code ends in showOrderResult, which picks the panel from orderState and
				// the code.
				if (orderResult.getCode().equals(
						"000000")) {
					showOrderResult();
				} else if (orderResult.getCode().equals(
						"100003")) {
					showOrderResult();
				} else {
					showOrderResult();
				}
			} else {
				ToastUtil.show(activity,
						"无法连接到服务器或网络", 0);
			}
			// Dismissed whether or not a result arrived, so a failed request doesn't leave the
			// spinner up.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			break;
		case MSG_STATE_RESULT:
			if (msg != null && msg.obj instanceof RingtoneBeanCode) {
				orderResult = (RingtoneBeanCode) msg.obj;
				// Success or code 100005 means the service is open: orderState 1 marks an order
				// made after opening, and stateChecked lets later doOrder calls skip the dialog.
				// The loading dialog stays up until MSG_ORDER_RESULT.
				if (orderResult.isSuccess()
						|| orderResult.getCode().equals(
								"100005")) {
					// 已经开通，继续订购
					orderState = 1;
					stateChecked = true;
					Message msgresult = new Message();
					msgresult.what = MSG_ORDER_RINGTONE;
					msgresult.obj = ringtone;
					sendWorkerMessage(msgresult);
				} else {
					// 未开通
					orderState = 0;
					showOrderResult();
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				}
			} else {
				ToastUtil.show(activity,
						"无法连接到服务器或网络", 0);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
			break;
        //移动用户信息查询结果
		case MSG_ORDER_INFO_RESULT:
			if (msg != null && msg.obj instanceof RingtoneBeanCode) {
                    RingtoneBeanCode memberInfo = (RingtoneBeanCode) msg.obj;
				// Success or codes 100007, 100008 and 100014 count as a valid reply, and member
				// types 1 to 3 set isMember; code 109999 still goes on to the open-state query,
				// leaving isMember unchanged.
				if (memberInfo != null
                            && (memberInfo
									.isSuccess() || memberInfo.getCode()
                                    .equals("100007")
                                    || memberInfo.getCode()
                                    .equals("100008")
                                    || memberInfo.getCode()
                                    .equals("100014"))) {
					// 判断该用户是否会员
                        if (memberInfo.getMemberType() != null
                            && (memberInfo.getMemberType().equals("1")
                            || memberInfo.getMemberType().equals("2")
                            || memberInfo.getMemberType().equals("3"))) {
						isMember = true;
                        }
					queryOpenState();
				} else if (memberInfo
                            .getCode().equals("109999")) {
					queryOpenState();
				} else {
					// Any other code ends the chain on the no-data view; tapping it posts message
					// 15 to try again.
					noSearchText.setText(getResources().getString(
							R.string.color_no_data));
					showNoSearch();
				}
			} else {
				ToastUtil.show(activity,
						getResources().getString(R.string.no_intent), 0);
				showNoInternet();
			}
			break;
        //移动或者联通彩铃是否开通的查询结果
		case MSG_OPEN_RESULT:
			if (msg != null && msg.obj instanceof RingtoneBeanCode) {
                    RingtoneBeanCode openInfo = (RingtoneBeanCode) msg.obj;
				// For "cmm", success sets stateChecked; code 100009 shows the main layout without
				// it, so ordering goes through the confirm dialog; other codes show the no-data
				// view.
				if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
					if (openInfo != null && openInfo.getCode() != null) {
						if (openInfo.isSuccess()) {
							stateChecked = true;
							showMainLayout();
						} else if (openInfo.getCode()
								.equals("100009")) {
							showMainLayout();
						} else {
							noSearchText.setText(getResources().getString(
									R.string.color_no_data));
							showNoSearch();
						}
					} else {
						noSearchText.setText(getResources().getString(
								R.string.color_no_data));
						showNoSearch();
					}
				} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
                        if (openInfo != null) {
                            // For "unc", open states 0, 2 and 4 set stateChecked and 1 and 3 clear
                            // it; any other value leaves it as it was. In every case message 13
                            // then leads to showMainLayout.
                            if (openInfo.getOpenState() == 0
                                    || openInfo.getOpenState() == 2
                                    || openInfo.getOpenState() == 4) {
						stateChecked = true;
                            } else if (openInfo.getOpenState() == 1
                                    || openInfo.getOpenState() == 3) {
						stateChecked = false;
					}
				} else {
					stateChecked = false;
				}
					workerHandler.sendEmptyMessage(13);
				}
			} else {
				ToastUtil.show(activity,
						getResources().getString(R.string.no_intent), 0);
				showNoInternet();
			}
			break;
		case 14:
			showMainLayout();
			break;
		default:
			break;
		}
	}

	/**
	 * 向辅助线程发送空消息
	 * 
	 * @param what
	 *            消息标识
	 */
	protected void sendWorkerEmptyMessage(int what) {
		// Messages posted before init creates workerHandler are dropped without error.
		if (workerHandler != null) {
			workerHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * 向辅助线程发送消息
	 * 
	 * @param msg
	 *            消息
	 */
	protected void sendWorkerMessage(Message msg) {
		if (workerHandler != null) {
			workerHandler.sendMessage(msg);
		}
	}

	/**
	 * 网络请求，查询用户及开通状态
	 */
	public void queryOrderState() {
		// "cmm" users go member info, then open state; other carriers skip straight to open state.
		// Called from init, from the no-network view and from message 15.
		showLoading();
		if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
			sendWorkerEmptyMessage(MSG_QUERY_ORDER);
		} else {
			queryOpenState();
		}
	}

    //查询开通状态
	public void queryOpenState() {
		sendWorkerEmptyMessage(MSG_QUERY_OPEN);
	}

	/**
	 * 订购的对外调用接口
	 */
	public void doOrder() {
		// Gate: with the service known to be open, or for a member, the order is sent directly;
		// otherwise the confirm dialog comes first and opens the service.
		if (stateChecked || isMember) {
			// An expired ringtone, where the current time is past its parsed validity, gets a
			// carrier-specific toast and no request; other carrier codes get no toast but still
			// return.
			if (System.currentTimeMillis() > DateUtil.parse(
					ringtone.getValidity()).getTime()) {
				// 判断是否在有效期内
				if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
					ToastUtil.show(activity,
							"该彩铃已失效，无法订购", 0);
				} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
					ToastUtil.show(activity,
							"该炫铃已失效，无法订购", 0);
				}
				return;
			}
			// Shown here and dismissed when MSG_ORDER_RESULT reaches the main thread.
			loadingDialog = new LoadingDialog(activity);
			loadingDialog.show();
			Message msg = new Message();
			msg.what = MSG_ORDER_RINGTONE;
			msg.obj = ringtone;
			sendWorkerMessage(msg);
		} else {
			// The dialog gets uiHandler, dialogTimeout, the parsed price as text and the title;
			// confirming calls orderDialogListener.
			orderDialog = new OpenColorRingDialog(activity, uiHandler,
					dialogTimeout, "" + DateUtil.parsePrice(ringtone
							.getPrice()), ringtone.getTitle());
			orderDialog.setConfirmCallback(orderDialogListener);
			orderDialog.show();
		}
	}

	/**
	 * Field initializers run when the activity is constructed, so this is already 500 when doOrder
	 * reads it, even though it is declared below doOrder.
	 */
	private int dialogTimeout = 500;
	private int refreshDelay = 600;

	OpenColorRingDialog.OnConfirmCallback orderDialogListener = new OpenColorRingDialog.OnConfirmCallback() {

		/**
		 * 彩铃订购
		 */
		@Override
		public void onConfirm(final Context baseContext) {
			sendWorkerEmptyMessage(12);
			loadingDialog = new LoadingDialog(baseContext);
			loadingDialog.show();
			Message msg = new Message();
			msg.what = MSG_QUERY_STATE;
			sendWorkerMessage(msg);
		}
	};

	/**
	 * 显示加载界面
	 */
	private void showLoading() {
		// The show methods each make one of five panels visible (no network, no data, loading,
		// main, result) and hide the other four.
		noInternetLayout.setVisibility(View.GONE);
		noSearchLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		mainLayout.setVisibility(View.GONE);
		orderItemLayout.setVisibility(View.GONE);
	}

	/*
	 * 没有网络
	 */
	private void showNoInternet() {
		noInternetLayout.setVisibility(View.VISIBLE);
		noSearchLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
		orderItemLayout.setVisibility(View.GONE);
	}

	/**
	 * 没有搜索到结果
	 */
	private void showNoSearch() {
		noInternetLayout.setVisibility(View.GONE);
		noSearchLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
		orderItemLayout.setVisibility(View.GONE);
	}

	/**
	 * Used only by showOrderResult before it picks the success or failure panel inside the result
	 * area.
	 */
	private void showResultLayout() {
		noInternetLayout.setVisibility(View.GONE);
		noSearchLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
		orderItemLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示数据加载完成后界面
	 */
	private void showMainLayout() {
        // Prices are refreshed from the current isMember and stateChecked, so flags set by the
        // query replies show up here.
        updatePriceView(isMember, stateChecked);

		// The strike-through line is shown only for members, whose original price is crossed out
		// next to the discounted one.
		if (isMember) {
			lineDelText.setVisibility(View.VISIBLE);
		} else {
			lineDelText.setVisibility(View.GONE);
		}
		songNameText.setText(ringtone.getTitle());
		singerNameText.setText(ringtone.getSingerName());
		validityText.setText(DateUtil.formatDate(ringtone.getValidity()));

		noInternetLayout.setVisibility(View.GONE);
		noSearchLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);
		orderItemLayout.setVisibility(View.GONE);
	}

	/**
	 * 根据会员标识更换价格布局
	 * 
	 * @param unicomVip
	 *            是否会员
	 */

	public void updatePriceView(boolean unicomVip, boolean isAll) {
        // Members see price × discountRate / 10 in orange, for example 2.0 × 7 / 10 = 1.4元, with
        // the full price in the disabled openText. Non-members see the plain price in grey
        // whatever isAll is. The price text changes only when validity is non-empty.
        if (unicomVip) {
			if (!TextUtils.isEmpty(ringtone.getValidity())) {
				priceValueText
                        .setText(Html.fromHtml("<font color=#FF6D06>"
                                        + DateUtil.parsePrice(ringtone.getPrice()).floatValue()
                                        * discountRate / 10f + "元</font>"
						));
			}
            //界面操作
 			openText.setText(DateUtil.parsePrice(ringtone.getPrice()) + "元");
			openText.setEnabled(false);
			priceLabelText.setText("会员价格:");
            //会员组
			vipPriceLayout.setVisibility(View.VISIBLE);
		} else {
			if (isAll) {
				if (!TextUtils.isEmpty(ringtone.getValidity())) {
					priceValueText.setText(Html.fromHtml("<font color=#848484>"
                                    + DateUtil.parsePrice(ringtone.getPrice())
							+ "元</font>"));
				}
				openText.setText("");
				priceLabelText.setText("价        格:");
				vipPriceLayout.setVisibility(View.GONE);
			} else {
				if (!TextUtils.isEmpty(ringtone.getValidity())) {
					priceValueText.setText(Html.fromHtml("<font color=#848484>"
                                    + DateUtil.parsePrice(ringtone.getPrice())
							+ "元</font>"));
				}
				openText.setText("");
				priceLabelText.setText("价        格:");
				vipPriceLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * For orderState -1 (direct order), success shows the success panel; otherwise the failure
	 * panel shows the server message, and only codes 100003 and 100004 keep the retry button,
	 * which onClick sends to the manager. State 0 shows the open-failure message; state 1 uses the
	 * open-or-order panel, whose button stays visible only for 100003.
	 */
	public void showOrderResult() {
		showResultLayout();
		if (orderState == -1) {
			if (orderResult.isSuccess()) {
				successLayout.setVisibility(View.VISIBLE);
				failLayout.setVisibility(View.GONE);
				openOrOrderFailLayout.setVisibility(View.GONE);
				priceText.setText("订购成功！");

				if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
					successButton.setText("查看已订购彩铃");
				} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
					successButton.setText("查看已订购炫铃");
				}
			} else if (orderResult.getCode().equals(
					"100003")) {
				// 已订
				successLayout.setVisibility(View.GONE);
				failLayout.setVisibility(View.VISIBLE);
				againButton.setVisibility(View.VISIBLE);
				openOrOrderFailLayout.setVisibility(View.GONE);

				if (orderResult.getCode().equals(
						"100003")) {
					failDisText.setText(orderResult.getMessage());
					if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
						againButton.setText("查看已订购彩铃");
					} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
						againButton.setText("查看已订购炫铃");
					}
				} else {
					failDisText.setText(orderResult.getMessage());
					againButton.setText("重试");
					againButton.setVisibility(View.GONE);
				}
			} else {
				successLayout.setVisibility(View.GONE);
				failLayout.setVisibility(View.VISIBLE);
				againButton.setVisibility(View.VISIBLE);
				openOrOrderFailLayout.setVisibility(View.GONE);
				if (orderResult.getCode().equals("100001")) {
					failDisText.setText(orderResult.getMessage());
					if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
						againButton.setText("更多彩铃");
					} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
						againButton.setText("更多炫铃");
					}
					againButton.setVisibility(View.GONE);
				} else if (orderResult.getCode().equals(
						"100002")) {
					failDisText.setText(orderResult.getMessage());
					againButton.setText("更多铃声");
					againButton.setVisibility(View.GONE);
				} else if (orderResult.getCode().equals(
						"100003")) {
					failDisText.setText(orderResult.getMessage());
					if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
						againButton.setText("查看已订购彩铃");
					} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
						againButton.setText("查看已订购炫铃");
					}
				} else if (orderResult.getCode().equals(
						"100004")) {
					failDisText.setText(orderResult.getMessage());
					if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
						againButton.setText("查看已订购彩铃");
					} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
						againButton.setText("查看已订购炫铃");
					}
				} else if (orderResult.getCode().equals("109999")) {
					failDisText.setText(orderResult.getMessage());
					againButton.setText("重试");
					againButton.setVisibility(View.GONE);
				} else {
					failDisText.setText(orderResult.getMessage());
					againButton.setText("重试");
					againButton.setVisibility(View.GONE);
				}
			}
		} else if (orderState == 0) {
			// Open failed: the server message is shown with the retry button hidden.
			successLayout.setVisibility(View.GONE);
			failLayout.setVisibility(View.VISIBLE);
			againButton.setVisibility(View.GONE);
			openOrOrderFailLayout.setVisibility(View.GONE);
			failDisText.setText(orderResult.getMessage());
			againButton.setText("重试");
		} else if (orderState == 1) {
			if (orderResult.isSuccess()) {
				successLayout.setVisibility(View.VISIBLE);
				failLayout.setVisibility(View.GONE);
				openOrOrderFailLayout.setVisibility(View.GONE);
				priceText.setText("订购成功！");
				if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
					successButton.setText("查看已订购彩铃");
				} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
					successButton.setText("查看已订购炫铃");
				}
			} else if (orderResult.getCode().equals(
					"100003")) {
				// 已订
				successLayout.setVisibility(View.GONE);
				failLayout.setVisibility(View.GONE);
				openOrOrderFailLayout.setVisibility(View.VISIBLE);

				// Code 100003 after opening: the button leads to the ordered ringtones, matching
				// the 100003 branch of the open_or_order click handler.
				orderFailDisText.setText(orderResult.getMessage());
				if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
					openOrOrderAgainButton.setText("查看已订购彩铃");
				} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
					openOrOrderAgainButton.setText("查看已订购炫铃");
				}
			} else {
				successLayout.setVisibility(View.GONE);
				failLayout.setVisibility(View.GONE);
				openOrOrderFailLayout.setVisibility(View.VISIBLE);

				orderFailDisText.setText(orderResult.getMessage());

				// Every other code after opening shows the message with the button hidden.
				if (orderResult.getCode().equals("100002")) {
					openOrOrderAgainButton.setText("更多铃声");
					openOrOrderAgainButton.setVisibility(View.GONE);
				} else if (orderResult.getCode().equals(
						"109999")) {
					if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
						openOrOrderAgainButton.setText("重试彩铃订购");
					} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
						openOrOrderAgainButton.setText("重试炫铃订购");
					}
					openOrOrderAgainButton.setVisibility(View.GONE);
				} else {
					if (CarrierUtil.getCarrierCode(context).equals("cmm")) {
						openOrOrderAgainButton.setText("重试彩铃订购");
					} else if (CarrierUtil.getCarrierCode(context).equals("unc")) {
						openOrOrderAgainButton.setText("重试炫铃订购");
					}
					openOrOrderAgainButton.setVisibility(View.GONE);
				}
			}
		}
	}

    // 监听会员状态及返回页面的广播
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent.getAction() != null
					&& intent.getAction().equals(
							"com.zaltatro.android.color_member_state")) {
				isMember = true;
				updatePriceView(isMember, stateChecked);
			}
            //回退开始页面
			if (intent.getAction() != null
					&& intent.getAction().equals(
							"com.zaltatro.android.order_color_back_state")) {
				finish();
			}
		}
	};

    // 返回键监听事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver from init and quits the worker looper. quit() drops worker
		// messages still queued; a request already running finishes and may still post to
		// uiHandler.
		super.onDestroy();
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
		}

		if (workerHandler != null && workerHandler.getLooper() != null) {
			workerHandler.getLooper().quit();
		}
	}
	
}
