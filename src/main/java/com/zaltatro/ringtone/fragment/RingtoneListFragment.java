/*
 * Shows a paged ringtone list for one category, fetched in the worker handler and rendered in the
 * UI handler through numbered messages. Worker message 257 fetches the first page, 258 fetches the
 * page index stored by onPageLoad, 259 fetches the category list, picks one category and asks the
 * UI to reload, and 530 sends a statistics call. Results come back as UI messages 513 and 514,
 * failures as 515 to 517, and 521 switches between the no-internet layout and the list. The fields
 * pageIndex, pageResult and hasMore are shared between the worker handler and the list's paging
 * callbacks. StateReceiver applies play and download broadcasts to the adapter's rows.
 */
package com.zaltatro.ringtone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.account.AccountManager;
import com.zaltatro.common.util.ErrorUtil;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.NetworkUtil;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.adapter.RingtoneRbtAdapter;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.download.DownloadManager;
import com.zaltatro.ringtone.entity.CategoryBean;
import com.zaltatro.ringtone.entity.CategoryList;
import com.zaltatro.ringtone.entity.RingtoneListResponse;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.request.RingtoneFallbackApi;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.LoadingDialog;
import com.zaltatro.ringtone.widget.XXListView;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class RingtoneListFragment extends RingtoneBaseFragment implements AbsListView.OnScrollListener, XXListView.PageLoadListener {
	protected LoadingDialog progressDialog;
	private RingtoneRbtAdapter adapter;
	private LinearLayout noInternetLayout;
	private View loadingBar;

	private XXListView listView;
	private Date lastUpdateDate;

	private RelativeLayout titleBar;

	private RingtoneListResponse pageResult = null;
	private int pageIndex = 0;
	private final int pageSize = 20;
	/**
	 * Read by the list through hasNextPage; each worker message first sets it to true, and a page
	 * result then decides it.
	 */
	private boolean hasMore = true;
	private final String searchText2 = null;
	private String searchKeyword;
	private final String defaultText = "";
	private boolean autoLoad = true;
	private boolean fromMediaActivity = false;
	private boolean screenOn = true;
	/**
	 * Created in initViews only when null and set back to null in onDestroyView, so each view
	 * lifetime registers a new StateReceiver.
	 */
	private StateReceiver receiver = null;

	private class StateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The adapter's own list: states set below change the rows directly and show after
			// notifyDataSetChanged.
			List<Ringtone> data = adapter.getRingtones();

			if (action != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if(noInternetLayout == null || noInternetLayout.getVisibility() == View.GONE || loadingBar == null || loadingBar.getVisibility() == View.GONE)
					if(checkNetwork(context) && adapter.getCount() <= 0) {
						// no reload is triggered on connectivity changes
					}
			}
			if (action != null && intent.getAction().equals("com.zaltatro.android.ringtone.load_play")) {
				Bundle extra = intent.getExtras();
				Ringtone ringtoneState = (Ringtone) extra.getSerializable("com.zaltatro.android.ringtone.play_state");

				if (ringtoneState != null) {
					for (Ringtone ringtone : data) {
						// The matching ringtone takes the broadcast state and every other one is
						// set to 0; if the match already shows 2 and the broadcast also says 2,
						// the method returns without a refresh, leaving later rows unchanged.
						if (ringtoneState.getId().equals(ringtone.getId())) {
							if (ringtone.getPlayState() == 2 && ringtoneState.getPlayState() == 2)
								return;
							ringtone.setPlayState(ringtoneState.getPlayState());
						} else {
							ringtone.setPlayState(0);
						}
					}
					adapter.notifyDataSetChanged();
				}

			}
			if (action != null && intent.getAction().equals("com.zaltatro.android.ringtone.load_down")) {
				Bundle extra = intent.getExtras();
				Ringtone ringtoneState = (Ringtone) extra.getSerializable("com.zaltatro.android.ringtone.down_state");

				if (ringtoneState != null) {
					for (Ringtone ringtone : data) {
						// Only the first ringtone with the broadcast id is updated; a failed
						// download also shows a long toast.
						if (ringtoneState.getId().equals(ringtone.getId())) {
							ringtone.setDownloadState(ringtoneState.getDownloadState());
							if (ringtoneState.getDownloadState() == DownloadManager.STATE_FAILED) {
								ToastUtil.show(activity, activity.getString(R.string.music_cache_failed), Toast.LENGTH_LONG);
							}
							break;
						}

					}

					adapter.notifyDataSetChanged();
				}

			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ring_classify_pack_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (isAdded())
			initViews();
		// These lines need the adapter and list view that initViews creates, which happens only
		// while the fragment is added.
		adapter.setHandler(uiHandler);
		adapter.setListView(listView);
		showLoading();
		// From the media screen 259 picks a category before any page loads; otherwise the first
		// page of the category from the arguments is requested.
		if (fromMediaActivity)
			postWorkerEmptyMessage(259);
		else
			reload();
	}

	@Override
	public void onDestroyView() {
		RingtonePlaybackProxy.release();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
		RingtonePlaybackProxy.removePlayStateListener(playbackListener);
		adapter.release();
		super.onDestroyView();
	}

	private void initViews() {
		if (isAdded()) {
			Bundle bundle = getArguments();
			fromClassify = bundle.getBoolean("isFromRingtoneClassify");
			fromMediaActivity = bundle.getBoolean("isFromMediaActivity", false);
			if (bundle.containsKey("chartname"))
				chartName = bundle.getString("chartname");
			// A classify launch reads the category id and type; any other launch reads a search
			// text and leaves categoryId untouched.
			if (fromClassify) {
				categoryId = bundle.getInt("ctId");
				categoryType = bundle.getInt("ctgType");
			} else {
				searchText = bundle.getString("search");
			}
			networkStateLayer = (RelativeLayout) findView(R.id.ringtone_layer_network_state);
		}
		initTitleBar();

		// The adapter gets categoryId as it stands now, before message 259 may replace it.
		adapter = new RingtoneRbtAdapter(activity, "", this, categoryId);
		titleBar = (RelativeLayout) findView(R.id.common_title_bar);
		titleBar.setVisibility(View.VISIBLE);
		listView = (XXListView) findView(R.id.besthot_listview);
		listView.setOnPageLoadListener(this);
		// Paging starts at page 1 with pageSize rows per page.
		listView.setPageIndex(1);
		noInternetLayout = (LinearLayout) findView(R.id.no_internet_id);
		noInternetLayout.setOnClickListener(clickListener);
		loadingBar = findView(R.id.loading_bar);
		listView.setPageSize(pageSize);
		listView.setAdapter(adapter);

		lastUpdateDate = refreshUpdateTime();

		checkNetwork((Context) activity);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaltatro.android.ringtone.load_play");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("com.zaltatro.android.ringtone.load_down");
		if(receiver == null)
			receiver = new StateReceiver();
		activity.registerReceiver(receiver, filter);

		RingtonePlaybackProxy.addPlayStateListener(playbackListener);
	}

	private void initTitleBar() {
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle(chartName);
		getTitleDelegate().setBackVisible(false);
	}

	/**
	 * Reuses the existing Date object when there is one, so only its time is replaced by the
	 * stored recommend date.
	 */
	private Date refreshUpdateTime() {
		long timestamp = RingtonePrefs.getRecommendDate(activity);
		if (lastUpdateDate == null)
			lastUpdateDate = new Date(timestamp);
		else
			lastUpdateDate.setTime(timestamp);
		return lastUpdateDate;
	}

	/**
	 * Each of the three show helpers leaves exactly one of the loading bar, the no-internet layout
	 * and the list visible; showLoading and showNoInternet also hide the network layer, showList
	 * leaves it as it is.
	 */
	private void showLoading() {
		noInternetLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		setNetworkLayerVisible(false);
	}

	private void showNoInternet() {
		noInternetLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		setNetworkLayerVisible(false);
	}

	private void showList() {
		noInternetLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
	}

	@Override
	protected void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		int what = msg.what;
		switch (what) {
			// Codes 515 to 518 pass a status text to the list's progress footer.
			case 515:
				listView.setProggressBarVisible("网络加载失败");
				break;
			case 516:
				listView.setProggressBarVisible("网络异常");
				break;
			case 517:
				listView.setProggressBarVisible("数据解析异常");
				break;
			case 518:
				listView.setProggressBarVisible("暂无更多");
				break;
			case 521:
				// With no rows the no-internet layout is shown, else the list; 257 sends this when
				// its result is null.
				if (adapter.getCount() <= 0)
					showNoInternet();
				if (adapter.getCount() > 0)
					showList();
				break;
			case 513:
				List<Ringtone> ringtoneList = (List<Ringtone>) msg.obj;
				// A non-empty first page replaces every row; an empty or missing one keeps the
				// existing rows and shows a text in the footer, and the list is shown either way.
				if (ringtoneList != null && ringtoneList.size() > 0) {
					adapter.clearRingtones();
					adapter.addRingtones(ringtoneList);
					adapter.notifyDataSetChanged();
				} else if (searchText2 != null) {
					listView.setProggressBarVisible("没有找到相关铃声，换个关键词试试吧");
				} else {
					listView.setProggressBarVisible("获取数据失败");
				}
				showList();
				break;
			case 514:
				List<Ringtone> ringtoneMore = (List<Ringtone>) msg.obj;
				if (ringtoneMore != null && ringtoneMore.size() > 0) {
					adapter.addRingtones(ringtoneMore);
				}
				listView.setProggressBarVisible(false);
				// Jumps to the top only while the adapter holds at most one page: 15 rows after an
				// append gives 15, at most 20, so the selection resets; 35 rows does not.
				if (adapter.getCount() <= pageSize) {
					listView.setSelection(0);
				}
				adapter.notifyDataSetChanged();
				if (adapter.getCount() <= 0)
					showNoInternet();
				if (adapter.getCount() > 0)
					showList();
				break;
			case 531:
				listView.setProggressBarVisible(false);
				break;
			case 529:
				if(progressDialog != null)
					progressDialog.dismiss();
				break;
			case 528:
				if (progressDialog == null) {
					progressDialog = new LoadingDialog(activity);
				}
				progressDialog.showWithMessage("正在设置,请稍候...");
				break;
			case 530:
				syncPlayingStatus(adapter.getRingtones(), adapter);
				break;
			case 532:
				reload();
				break;
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	protected void handleWorkerMessage(Message msg) {
		// Every worker message, including 259 and 530, starts by setting hasMore to true and
		// clearing pageResult, so a message that fetches nothing leaves hasMore true.
		hasMore = true;
		pageResult = null;
		switch (msg.what) {
			case 257:
				// A first page always starts at index 1; only a classify launch sends the request,
				// so otherwise pageResult stays null and 521 is sent.
				pageIndex = 1;
				try {
					if (fromClassify) {
						pageResult = new RingtoneApi().getCategoryDetail(activity, CarrierUtil.getCarrierChannel(activity), categoryId, pageIndex, pageSize,
								ToastUtil.getRequestHeaders(activity));
					}
				} catch (ConnectTimeoutException e) {
					// Each failure posts its footer message and leaves pageResult null, so 521 is
					// sent further down as well.
					postUiEmptyMessage(515);
				} catch (IOException e) {
					postUiEmptyMessage(516);
				} catch (JSONException e) {
					postUiEmptyMessage(517);
				}
				// A full page means more may follow, 1 to 19 rows ends paging, and a null or empty
				// result leaves hasMore true: 20 rows gives true, 12 gives false, 0 gives true.
				if (pageResult != null && pageResult.getCount() == pageSize) {
					hasMore = true;
				} else if (pageResult != null && pageResult.getCount() > 0) {
					hasMore = false;
				} else {
					hasMore = true;
				}
				// Waits for the fragment's first start before any result reaches the UI.
				waitForFragmentFirstStart();
				if (pageResult != null) {
					Message ringMsg = uiHandler.obtainMessage(513);
					ringMsg.obj = pageResult.getRingtones();
					postUiMessage(ringMsg);
				} else {
					// Sent straight to uiHandler, without the post helper used for 513.
					uiHandler.sendEmptyMessage(521);
				}
				break;
			case 258:
				try {
					// Without network no request is made, pageResult stays null and 531 hides the
					// footer progress.
					if (ToastUtil.isNetworkAvailable(activity)) {
						if (fromClassify) {
							pageResult = new RingtoneApi().getCategoryDetail(activity, CarrierUtil.getCarrierChannel(activity), categoryId, pageIndex,
									pageSize, ToastUtil.getRequestHeaders(activity));
							if (pageResult == null) {
								// A null result from RingtoneApi is retried with
								// RingtoneFallbackApi for the same category and page.
								pageResult = new RingtoneFallbackApi().getCategoryRingtones(activity, categoryId, pageIndex);
							}
						} else if (TextUtils.isEmpty(searchKeyword) || searchKeyword.equals("null")) {
							pageResult = null;
						}
					}
					if (pageResult != null) {
						Message msgMore = uiHandler.obtainMessage(514);
						msgMore.obj = pageResult.getRingtones();
						uiHandler.sendMessage(msgMore);
					} else {
						postUiEmptyMessage(531);
					}
				} catch (ConnectTimeoutException e) {
					postUiEmptyMessage(515);
				} catch (IOException e) {
					postUiEmptyMessage(516);
				} catch (JSONException e) {
					postUiEmptyMessage(517);
				}
				// Classify paging uses the same page-size rule as 257; other launches depend only
				// on searchKeyword, false when it is empty or the text null and true otherwise.
				if (fromClassify) {
					if (pageResult != null && pageResult.getCount() == pageSize) {
						hasMore = true;
					} else if (pageResult != null && pageResult.getCount() > 0) {
						hasMore = false;
					} else {
						hasMore = true;
					}
				} else {
					if (TextUtils.isEmpty(searchKeyword) || searchKeyword.equals("null")) {
						hasMore = false;
					} else {
						hasMore = true;
					}
				}
				break;
			case 259:
				try {
					loadColorClassify();
				} catch (Exception e) {
					ErrorUtil.report();
					e.printStackTrace();
					// Any exception while loading categories is reported and ends in message 521.
					postUiEmptyMessage(521);
				}
				break;
			case 530:
				new RingtoneApi().sendStatistics(getActivity(), 8, 0);
				break;
		}
	}

	private void loadColorClassify() {
		if (!NetworkUtil.isNetworkAvailable(getActivity())) {
			postUiEmptyMessage(521);
		} else {
			// Fetches page 1 of the category list with 20 entries per page.
			CategoryList colorClassifyRingtoneData = new RingtoneApi().getCategoryList(getActivity(), 1, 20, ToastUtil.getRequestHeaders(getActivity()));
			if (colorClassifyRingtoneData != null) {
				List<CategoryBean> list = colorClassifyRingtoneData.getList();
				// Exchange sort into ascending chart code: for codes 5, 2, 9 the first pass swaps
				// 5 and 2, giving 2, 5, 9, and no later pair is out of order; equal codes are not
				// swapped.
				if (list != null) {
					// sort the categories by chart code
					for (int i = 0; i < list.size() - 1; i++) {
						for (int j = i + 1; j < list.size(); j++) {
							int chartCoderes = list.get(i).getChartCode();
							int chartCodedes = list.get(j).getChartCode();
							CategoryBean bean = list.get(j);
							if (chartCoderes > chartCodedes) {
								list.set(j, list.get(i));
								list.set(i, bean);
							}
						}
					}
				}
			} else {
				postUiEmptyMessage(521);
			}
			// The entry at index 7, the eighth after sorting, becomes the category, and 532 makes
			// the UI handler reload, which posts 257. With no list or a list of 7 or fewer
			// entries, nothing is posted here.
			if (colorClassifyRingtoneData != null && colorClassifyRingtoneData.getList() != null
					&& colorClassifyRingtoneData.getList().size() > 7) {
				CategoryBean bean = colorClassifyRingtoneData.getList().get(7);
				categoryId = bean.getCategoryId();
				categoryType = bean.getType();

				postUiEmptyMessage(532);
			}

		}
	}

	public void reload() {
		loadFirstPage();
	}

	public void loadFirstPage() {
		postWorkerEmptyMessage(257);
	}

	@Override
	public void onPageLoad(int pageSize, int pageIndex) {
		listView.setProggressBarVisible(true);
		int nRecCount = adapter.getCount();
		// The page index comes from the adapter's row count, not the pageIndex argument: 40 rows
		// with a page size of 20 give 40 / 20 + 1 = 3, and 45 rows also give 3. Worker message 258
		// reads the stored value.
		int nPageIdx = nRecCount / pageSize + 1;
		this.pageIndex = nPageIdx;
		listView.setPageIndex(nPageIdx);
		postWorkerEmptyMessage(258);
	}

	@Override
	public boolean hasNextPage() {
		return hasMore;
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An offline account only gets a tip; otherwise a media launch repeats 259, and any
			// other launch sends the statistics call 530, shows the loading bar and posts 257.
			if(!AccountManager.isOnline()){
				FileUtil.showOfflineTip(getActivity());
			}else{
				if (fromMediaActivity) {
					showLoading();
					postWorkerEmptyMessage(259);
				} else {
					postWorkerEmptyMessage(530);
					showLoading();
					postWorkerEmptyMessage(257);
				}
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Same reconciliation as the history list, over a flat list: the first ringtone with the
		// playing id is set to 6 after a reset when the proxy reports the same data source, else
		// back to 0.
		if (screenOn) {
			if(RingtonePlaybackProxy.getRingtoneId() != null){
				String currentRingId = RingtonePlaybackProxy.getRingtoneId();
				List<Ringtone> data = adapter.getRingtones();
				Ringtone currentRing = null;
				for (Ringtone ringtone : data) {
					if (currentRingId.equals(ringtone.getId())) {
						currentRing = ringtone;
						break;
					}
				}
				if(RingtonePlaybackProxy.isSameDataSource(currentRing)){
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
		// Refreshes the rows before recording the screen state; pause is called only with the
		// screen on, and a screen-off pause makes the next onResume skip reconciliation.
		adapter.notifyDataSetChanged();
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		screenOn = pm.isScreenOn();
		if (screenOn) {
			RingtonePlaybackProxy.pause();
		}
	}
}
