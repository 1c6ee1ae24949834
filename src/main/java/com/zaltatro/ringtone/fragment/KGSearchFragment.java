/*
 * Provides the ringtone search screen: a logged-in user's trimmed keyword starts a search, and
 * later pages load as the list scrolls. UI events post worker messages (257 search, 258 next page,
 * 8193 focus). handleWorkerMessage makes the network calls and posts UI messages: 513 new results,
 * 514 more results, 515–518 and 521 failures or no data. handleUiMessage then fills the adapter
 * and sets the list footer text. keyword, nextPageUrl and hasMore are written on the worker thread
 * and read on the UI thread. Row play states are resynced with RingtonePlaybackProxy in onResume,
 * and playback pauses in onPause while the screen is on.
 */
package com.zaltatro.ringtone.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaltatro.android.R;
import com.zaltatro.common.account.AccountManager;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.ringtone.adapter.RingtoneRbtAdapter;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import static com.zaltatro.ringtone.app.RingtoneApi.SEARCH;
import static com.zaltatro.ringtone.app.RingtoneApi.URL_SEARCH;
import com.zaltatro.ringtone.entity.RingtoneListResponse;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.LoadingDialog;
import com.zaltatro.ringtone.widget.XXListView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class KGSearchFragment extends RingtoneBaseFragment implements XXListView.PageLoadListener{
	private XXListView listView;
	private LinearLayout noInternetLayout;// 加载失败层
	private View loadingBar;
	private ImageButton searchButton,clearButton;
	private EditText searchEdit;
	/**
	 * Written by the search button and on every key event, and read by the worker when building
	 * search URLs, so a retry reuses the last stored text.
	 */
	private String keyword;
	/**
	 * Set from the second search request's response, then replaced by each next-page response; an
	 * empty value stops onPageLoad and makes hasNextPage false.
	 */
	private String nextPageUrl;
	/**
	 * Reset to 1 for every search and never advanced; later pages come from nextPageUrl.
	 */
	private int pageNumber=1;
	/**
	 * Given to the list view, compared against the merged first-page count for hasMore, and used
	 * in case 514 to decide whether to scroll to the top.
	 */
	private final int pageSize = 20;
	private final RingtoneListResponse loader = null;
	private RingtoneRbtAdapter adapter;
	/**
	 * Reset to true at the start of every worker message; only a search can set it false.
	 */
	private boolean hasMore = true;
    /**
     * Sampled in onPause; when the screen was off, the next onResume skips the resync once and
     * sets this back to true.
     */
    private boolean screenOn = true; //屏幕状态
    private RelativeLayout titleBar;
    // 加载对话框
  	protected LoadingDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ring_fragment_search, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	@SuppressLint("HandlerLeak")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are set up only while the fragment is attached; the title bar and the focus
		// request are handled regardless.
		if (isAdded()) {
			postWorkerEmptyMessage(12546);
			postWorkerEmptyMessage(12548);
			initViews();
		}
		/** 初始化标题头 **/
		initTitleBar();
		/** 等待界面启动后获取焦点 **/
		postWorkerEmptyMessage(8193);
	}
	
	/** 初始化标题头 **/
	private void initTitleBar() {
		enableTitleDelegate();
		initDelegates();
		this.getTitleDelegate().setTitle("搜索");
		getTitleDelegate().setSearchButtonVisible(false);
	}
	
	/** 初始化页面 **/
	private void initViews() {
		
		titleBar = (RelativeLayout) findView(R.id.common_title_bar);
		titleBar.setVisibility(View.VISIBLE);
		// 列表页面
		listView = (XXListView) findView(R.id.mListView);
		listView.setOnPageLoadListener(this);
		listView.setPageIndex(1);
		adapter = new RingtoneRbtAdapter(activity, this, -1);
		adapter.setHandler(uiHandler);
		adapter.setListView(listView);
		listView.setAdapter(adapter);

		// 无网络
		noInternetLayout = (LinearLayout) findView(R.id.no_internet_id);
		noInternetLayout.setOnClickListener(noInternetClickListener);
		// 加载条
		loadingBar = findView(R.id.loading_bar);
		// The page size is passed to the list view together with the page index set above, for its
		// page loads.
		listView.setPageSize(pageSize);
		//搜索框
		searchEdit = (EditText) findView(R.id.ringtone_classify_search_edtxt);
		clearButton = (ImageButton) findView(R.id.ringtone_classify_search_close);
		searchButton = (ImageButton) findView(R.id.ringtone_classify_search_button);
		searchButton.setOnClickListener(searchClickListener);
		clearButton.setOnClickListener(searchClickListener);
		clearButton.setVisibility(View.GONE);
		// Added here and removed in onDestroyView, so the adapter rows can follow playback changes
		// while the view exists.
		RingtonePlaybackProxy.addPlayStateListener(playbackListener);
		/** 显示列表界面 **/
		showList();
		searchEdit.addTextChangedListener(textWatcher);
		searchEdit.setOnKeyListener(keyListener);
		searchEdit.setOnFocusChangeListener(focusChangeListener);
		searchEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clicking the box requests focus again, even when it already has focus.
				postWorkerEmptyMessage(12546);
				searchEdit.setFocusable(true);
				searchEdit.requestFocus();
			}
		});
	}

	/** 显示加载布局 **/
	private void showLoading() {
		// showLoading, showList and showEmpty each leave exactly one of the three layouts visible.
		noInternetLayout.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/** 显示列表布局 **/
	private void showList() {
		noInternetLayout.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	/** 显示无网络布局 **/
	private void showEmpty() {
		noInternetLayout.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
	}
	
	/**
	 * 搜索框监听
	 */
	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Text is trimmed first, so whitespace only (for example "   ") hides the clear
			// button, just as empty text does.
			String keyword = searchEdit.getText().toString().trim();
			if (keyword.length()>=1) {
				clearButton.setVisibility(View.VISIBLE);
			}else {
				clearButton.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * 用于搜索时点击无网络的事件响应
	 */
	private final OnClickListener noInternetClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Retry reposts 257, which searches again with the keyword already stored in the
			// field.
			postWorkerEmptyMessage(12546);
			showLoading();
			// Retry runs the search again.
			postWorkerEmptyMessage(257);
		}
	};

	/**
	 * 点击搜索框点击事件的监听
	 */
	private final OnClickListener searchClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			postWorkerEmptyMessage(12546);
			postWorkerEmptyMessage(12548);
			hideKeyboard();
			// The search button runs a search only for a non-empty trimmed keyword. A logged-out
			// user gets the login dialog and no request. The close button empties the box, and the
			// text watcher then hides the clear button.
			final int id = v.getId();
			if (id == R.id.ringtone_classify_search_button) {
				keyword = searchEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(keyword)) {
					if(!AccountManager.isLoggedIn()){
						FileUtil.showLoginDialog(getActivity());
					}else{
						// Playback stops and the loading layout shows before the worker starts the
						// search.
						RingtonePlaybackProxy.stop();
						showLoading();
						postWorkerEmptyMessage(257);
					}
				}
			} else if (id == R.id.ringtone_classify_search_close) {
				searchEdit.setText("");
				}
		}
	
	};

	/**
	 * 搜索框的焦点监听
	 */
	private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			String keyword = searchEdit.getText().toString().trim();
			if (!TextUtils.isEmpty(keyword)) {
				clearButton.setVisibility(View.VISIBLE);
			}else {
				clearButton.setVisibility(View.GONE);
			}

		}
	};

	/**
	 * 软键盘回车事件监听
	 */
	private final OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// The keyword field is updated on every key event, not only on Enter, so it always
			// follows the box.
			keyword = searchEdit.getText().toString().trim();
			if (!TextUtils.isEmpty(keyword)) {
				clearButton.setVisibility(View.VISIBLE);
			}else {
				clearButton.setVisibility(View.GONE);
			}
			// Only the Enter key-down runs the search; the same login check as the search button
			// applies, and the keyboard is hidden either way.
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				postWorkerEmptyMessage(12548);
				if (keyword != null && keyword.length() > 0) {
					if (!AccountManager.isLoggedIn()) {
						FileUtil.showLoginDialog(getActivity());
					} else {
						RingtonePlaybackProxy.stop();
						showLoading();
						postWorkerEmptyMessage(257);
					}
				}
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
			}
			// Returning false lets the edit text handle every key, including typed characters.
			return false;
		}
	};

	/** 处理UI推送过来的消息 **/
	@SuppressWarnings("unchecked")
	@Override
	protected void handleUiMessage(Message msg) {
		// Every message first switches to the list layout, replacing loading or empty; cases 514
		// and 521 may switch back to empty.
		showList();
		super.handleUiMessage(msg);
		switch (msg.what) {
		// Failure cases keep any rows already shown and only put the error text into the list
		// footer.
		case 515:// 连接超时
			adapter.notifyDataSetChanged();
			listView.setProggressBarVisible("网络加载失败");
			break;

		case 516:// 网络异常
			adapter.notifyDataSetChanged();
			listView.setProggressBarVisible("未找到可用的网络连接");
			break;
		case 517:// json解析异常
			adapter.notifyDataSetChanged();
			listView.setProggressBarVisible("数据解析异常");
			break;
		case 518:// 没有更多数据
			adapter.notifyDataSetChanged();
			listView.setProggressBarVisible("暂无更多");
			break;
		case 513:// 搜索结果
			showList();
			// A new search replaces all rows; a null or empty result leaves the list empty with a
			// no-results message.
			adapter.clearRingtones();
			List<Ringtone> searchRingtoneList = (List<Ringtone>) msg.obj;
			if (searchRingtoneList != null&&searchRingtoneList.size()>0) {

				adapter.addRingtones(searchRingtoneList);
				adapter.notifyDataSetChanged();
				/** 定位到列表第一项 **/
				listView.setSelection(0);
				/** 隐藏下载等待进度条 **/
				listView.setProggressBarVisible(false);
			}else {
				adapter.notifyDataSetChanged();
				listView.setProggressBarVisible("没有找到相关铃声，换个关键词试试吧");
			}
			break;

		case 514:// 加载更多结果
			List<Ringtone> newSearchLoadMore= (List<Ringtone>) msg.obj;
			if (newSearchLoadMore != null&& newSearchLoadMore.size()>0) {
					adapter.addRingtones(newSearchLoadMore);
			}
			listView.setProggressBarVisible(false);
			// The list scrolls to the top only while the total is at most one page. For example,
			// 12 rows scroll to the top and 35 rows do not.
			if(adapter.getCount() <= pageSize) {
				listView.setSelection(0);
			}
			adapter.notifyDataSetChanged();
			if (adapter.getCount() <= 0) {
				showEmpty();
			}
			if (adapter.getCount() > 0) {
				showList();
			}
			break;
		case 521:
			// A generic search failure shows the empty layout only when no rows are present;
			// otherwise the existing rows stay.
			if(adapter.getCount() <= 0) {
				showEmpty();
			}
			if (adapter.getCount() > 0) {
				showList();
			}
			break;
		case 528:// 显示加载对话框
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(activity);
			}
			loadingDialog.showWithMessage("正在设置,请稍候...");
			break;
		case 529:// 关闭加载对话框
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			break;
		case 530:
			// Re-applies play states from the proxy to the adapter's current rows.
			syncPlayingStatus(adapter.getRingtones(), adapter);
			break;
		case 8193:
			focusSearchInput();//获取焦点，弹出小键盘
			break;

			default:
				break;
		}
	}

	/** 处理工作线程推送过来的消息 **/
	@Override
	public void handleWorkerMessage(Message msg) {
		super.handleWorkerMessage(msg);
		CarrierUtil.getCarrierChannel(activity);
		hasMore =  true;
		RingtoneListResponse downloadResponse = null;
		RingtoneListResponse loadMoreResponse = null;
		switch (msg.what) {
		case 257:// 搜索
			// A search always restarts at page 1.
			pageNumber = 1;
			try {
				String URL = "";
				// Carrier code "unc" requests t=2 and "cmm" requests t=1 with pid=1, each with
				// pn=3. For any other code the URL stays empty and is still passed to getSongList.
				if (CarrierUtil.getCarrierCode(getApplicationContext()).equals("unc")) {
					URL = ConfigManager.getInstance().getUrl(SEARCH)+"?q="+URLEncoder.encode(keyword)+"&t=2&p="+pageNumber+"&pn="+3;
				} else if (CarrierUtil.getCarrierCode(getApplicationContext()).equals("cmm")) {
					URL = ConfigManager.getInstance().getUrl(SEARCH)+"?q="+URLEncoder.encode(keyword)+"&t=1&p="+pageNumber+"&pn="+3+"&pid=1";
				} 
				downloadResponse = new RingtoneApi().getSongList(activity,
						URL, ToastUtil.getRequestHeaders(activity));
				// A second request (t=0, pn=20) always runs. Its nextPageUrl drives paging, and
				// its rows are added after the first request's rows.
				String URL2 = ConfigManager.getInstance().getUrl(URL_SEARCH)+"?q="+URLEncoder.encode(keyword)+"&t=0&p="+pageNumber+"&pn="+20+"&pid=1";
				RingtoneListResponse loader = new RingtoneApi().getRingtoneList(activity, URL2, ToastUtil.getRequestHeaders(activity));
				nextPageUrl = loader.getNextPageUrl();
				// When the first request gives no list, the second response is used alone.
				if(downloadResponse != null&&downloadResponse.getRingtones()!= null){
					downloadResponse.addRingtones(loader.getRingtones());
				}else{
					downloadResponse = loader;
				}
				
				// Example: 3 rows plus 17 rows gives 20, equal to pageSize, so hasMore is true.
				// 1–19 rows set it false. Zero rows or no response set it true.
				if (downloadResponse != null&&downloadResponse.getCount() == pageSize) {
					hasMore = true;
				}else if(downloadResponse != null&&downloadResponse.getCount() > 0){
					hasMore = false;
				}else{
					hasMore = true;
				}

				// 下载成功
				if (downloadResponse != null) {
					// 发送消息，通知主线程刷新界面
					Message finalMsg = uiHandler.obtainMessage(
							513,
							downloadResponse.getRingtones());
					postUiMessage(finalMsg);
					
					// Statistics report 1 on success; every failure path reports 0 with a reason
					// string.
					new RingtoneApi().sendStatisticsV3(activity, 100303, 1,null);
				} else { 
					postUiEmptyMessage(518);
					new RingtoneApi().sendStatisticsV3(activity, 100303, 0,"未获取到数据");
				}
			} catch (ConnectTimeoutException e) {// 连接超时
				// ConnectTimeoutException is a subclass of IOException, so it must be caught
				// before the IOException branch to get its own message.
				postUiEmptyMessage(515);
				new RingtoneApi().sendStatisticsV3(activity, 100303, 0,e.toString());
			} catch (IOException e) {// 网络传输超时
				postUiEmptyMessage(516);
				new RingtoneApi().sendStatisticsV3(activity, 100303, 0,e.toString());
			} catch (JSONException e) {// json解析异常
				postUiEmptyMessage(517);
				new RingtoneApi().sendStatisticsV3(activity, 100303, 0,e.toString());
			} catch (Exception e) {
				e.printStackTrace();
				postUiEmptyMessage(521);
				new RingtoneApi().sendStatisticsV3(activity, 100303, 0,e.toString());
			}
			break;

		case 258:// 加载更多
			try {
				String URL = "";
				// The literal text "null" is also treated as no next page, so no request is made.
				if (!TextUtils.isEmpty(nextPageUrl) && !nextPageUrl.equals("null")) {
					URL = nextPageUrl;
					loadMoreResponse = new RingtoneApi().getRingtoneList(activity,
							URL, ToastUtil.getRequestHeaders(activity));
					nextPageUrl = loadMoreResponse.getNextPageUrl();
				}else{
					loadMoreResponse = null;
				}
			} catch (ConnectTimeoutException e) {// 连接超时
				postUiEmptyMessage(515);
				break;
			} catch (IOException e) {// 网络传输超时
				postUiEmptyMessage(516);
				break;
			} catch (JSONException e) {// json解析异常
				postUiEmptyMessage(517);
				break;
			} catch (Exception e) {
				// A generic failure does not leave the case. If no response was stored, it falls
				// through to the no-more message (518) below.
				e.printStackTrace();
			}
			
			// The error messages above end this case, so 518 does not replace their text.
			if (loadMoreResponse != null) {
				// 发送下载完消息给主线程
				Message finalMsg = uiHandler.obtainMessage(
						514,
						loadMoreResponse.getRingtones());
				postUiMessage(finalMsg);
			} else {
				postUiEmptyMessage(518);
			}
			break;
			case 8193:
				// Waits until the fragment is first in the foreground, then has the UI thread
				// focus the box and open the keyboard.
				waitForFragmentFirstStart();//fragment在前台后执行
				postUiEmptyMessage(8193);// 发送任务给UI线程
				break;

			default:
				break;
		}
	}

	@Override
	public void onPageLoad(int pageSize, int pageIndex) {
		// The footer progress shows on every page load; the worker request is posted only when a
		// next-page URL is stored.
		listView.setProggressBarVisible(true);
		if (!TextUtils.isEmpty(nextPageUrl)) {
			postWorkerEmptyMessage(258);
		}
	}

	@Override
	public boolean hasNextPage() {
		if (!TextUtils.isEmpty(nextPageUrl)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases playback and detaches the listener after the superclass has torn down the view.
		RingtonePlaybackProxy.release();
		RingtonePlaybackProxy.removePlayStateListener(playbackListener);
		adapter.release();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if (screenOn) {
			// Same row matching as on the main ringtone page. When the proxy plays this row's
			// data, all rows reset and the match gets state 6; otherwise the match gets state 0.
			if(RingtonePlaybackProxy.getRingtoneId() != null){
				String currentRingId = RingtonePlaybackProxy.getRingtoneId();
				List<Ringtone> data = adapter.getRingtones();
				Ringtone currentRing = null;
				for(Ringtone ringtone : data){
					if(currentRingId.equals(ringtone.getId())){
						currentRing = ringtone;
						break;
					}
				}
				if(RingtonePlaybackProxy.isSameDataSource(currentRing)){//是当前播放页
					adapter.resetStates();
					if(currentRing != null){
						currentRing.setPlayState(6);
						adapter.notifyDataSetChanged();
					}
				}else{
					if(currentRing != null){
						currentRing.setPlayState(0);
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else {
			screenOn = true;
		}
    }

    @Override
    public void onPause() {
        super.onPause();
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // Playback pauses only while the screen is on, so turning the screen off keeps it playing
        // and the next resume skips the resync.
        screenOn = pm.isScreenOn();
        if(screenOn) {
			RingtonePlaybackProxy.pause();
		}
    }
    /**获取焦点**/
	public void focusSearchInput() {
		// The box is made focusable in touch mode before focus is requested, so it can take focus
		// and open the keyboard without a tap.
		searchEdit.setFocusable(true);
		searchEdit.setFocusableInTouchMode(true);
		searchEdit.requestFocus();
		showKeyboard();
	}

}
