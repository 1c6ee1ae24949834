/*
 * Shows a paged list of ringtone packs for one category, where each pack holds a call, an SMS and
 * an alarm ringtone, and keeps their play and download states in step with RingtonePlaybackProxy.
 * Fetching runs on the base class's worker thread. Message 257 loads the first page and 258 the
 * next one, and results come back to the UI thread as 513 or 514, which fill the adapter and
 * switch between the loading bar, the no-network panel and the list. Play states are updated from
 * broadcasts, from playback callbacks (UI message 530) and on resume. Every step relies on
 * onActivityCreated having run the base setup and then initViews.
 */
package com.zaltatro.ringtone.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaltatro.android.R;
import com.zaltatro.common.account.AccountManager;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.adapter.PackRingtoneAdapter2;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.download.DownloadManager;
import com.zaltatro.ringtone.entity.PackRingResponse;
import com.zaltatro.ringtone.request.RingtoneApi;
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

public class PackRingtoneListFragment extends RingtoneBaseFragment implements
		XXListView.PageLoadListener {
	/**
	 * Created the first time UI message 528 arrives, then reused; message 529 only dismisses it.
	 */
	protected LoadingDialog loadingDialog;

	private XXListView listView;
	private PackRingtoneAdapter2 adapter;

	private String category;
	private RelativeLayout titleBar;

	private Date lastUpdateDate;
	/**
	 * Page the worker requests next. onPageLoad writes it on the UI thread, and message 257 resets
	 * it on the worker.
	 */
	private int pageNumber = 0;
	/**
	 * The literal 5 used in setPageSize, hasNextPage, the full-page checks and the scroll-to-top
	 * checks must stay equal to this value.
	 */
	private final int pageSize = 5;
	/**
	 * Written by the worker after each fetch and read by hasNextPage on the UI thread. It is true
	 * after a full page or a failed request, and false after a short page.
	 */
	private boolean hasMore = true;
	/**
	 * Records whether the screen was on at the last onPause, so that onResume can skip play-state
	 * recovery once after a pause caused by the screen turning off.
	 */
	private boolean screenOn = true;

	private LinearLayout noNetworkLayout;
	private View loadingBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ring_classify_pack_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// This call must come first, because it assigns activity, uiHandler and the worker thread
		// that everything below uses.
		super.onActivityCreated(savedInstanceState);
		if (isAdded()) {
			initViews();
		}
		initComponents();
		// uiHandler dispatches to handleUiMessage, so anything the adapter posts through it
		// reaches this fragment's switch.
		adapter.setHandler(uiHandler);
		// The loading bar stays until the first-page result arrives as 513 (list) or 521
		// (no-network panel).
		showLoading();
		refreshList();
	}

	private void initComponents() {
		enableTitleDelegate();

        initDelegates();
		
		getTitleDelegate().setTitle(chartName);
		getTitleDelegate().setMenuVisible(false);
	}

	/**
	 * Copies the fragment arguments into the base fields: category id and type in classify mode,
	 * otherwise the search text. It then wires the list, adapter, panels and loading bar, and
	 * registers the receiver and playback listener that onDestroyView removes. getArguments must
	 * be non-null whenever the fragment is added.
	 */
	private void initViews() {
		if (isAdded()) {
			Bundle bundle = getArguments();

			fromClassify = bundle.getBoolean("isFromRingtoneClassify");

			if (bundle.containsKey("chartname")) {
				chartName = bundle.getString("chartname");
			}

			if (fromClassify) {
				categoryId = bundle.getInt("ctId");
				categoryType = bundle.getInt("ctgType");
			} else {
				searchText = bundle.getString("search");
			}

			networkStateLayer = (RelativeLayout) findView(R.id.ringtone_layer_network_state);
		}

		adapter = new PackRingtoneAdapter2(activity, category, this ,categoryId);

		titleBar = (RelativeLayout) findView(R.id.common_title_bar);
		titleBar.setVisibility(View.VISIBLE);

		listView = (XXListView) findView(R.id.besthot_listview);
		listView.setOnPageLoadListener(this);
		// Starts at 1, the page that message 257 fetches.
		listView.setPageIndex(1);
		
		noNetworkLayout = (LinearLayout) findView(R.id.no_internet_id);
		noNetworkLayout.setOnClickListener(noNetworkClickListener);
		loadingBar = findView(R.id.loading_bar);

		listView.setPageSize(5);
		listView.setAdapter(adapter);
		adapter.setListView(listView);
		lastUpdateDate = fetchServerDate();

		checkNetwork(activity);
		
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.zaltatro.android.ringtone.load_play");
		// A single receiver handles connectivity changes and also the play-state and
		// download-state broadcasts.
		mIntentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		mIntentFilter.addAction("com.zaltatro.android.ringtone.load_down");
		activity.registerReceiver(networkReceiver, mIntentFilter);
		
		RingtonePlaybackProxy.addPlayStateListener(playbackListener);
	}

	/**
	 * Reads the stored recommend timestamp into lastUpdateDate. Later calls reuse the same Date
	 * object through setTime instead of allocating a new one.
	 */
	private Date fetchServerDate() {
		final long timestamp = RingtonePrefs.getRecommendDate(activity);
		if (lastUpdateDate == null) {
			lastUpdateDate = new Date(timestamp);
		} else {
			lastUpdateDate.setTime(timestamp);
		}
		return lastUpdateDate;
	}

	/**
	 * When AccountManager reports offline, this only shows a tip. Otherwise it queues worker
	 * message 530 (a statistics call), shows the loading bar and queues 257 to reload the first
	 * page.
	 */
	private final View.OnClickListener noNetworkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!AccountManager.isOnline()) {
				FileUtil.showOfflineTip(getActivity());
			} else {
				postWorkerEmptyMessage(530);
				showLoading();

				postWorkerEmptyMessage(257);
			}
		}
	};

	@Override
	public void onDestroyView() {

		// Runs before super, because super quits the worker looper. The receiver and listener
		// registered in initViews are removed here.
		RingtonePlaybackProxy.release();
		if (networkReceiver != null) {
			getActivity().unregisterReceiver(networkReceiver);
		}
		RingtonePlaybackProxy.removePlayStateListener(playbackListener);
		adapter.release();
		super.onDestroyView();
	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			List<PackRingtone> data = adapter.getRingtones();
			// The network check only runs when the no-network panel or the loading bar is hidden
			// or missing. checkNetwork then shows or hides the network layer itself.
			if (action != null && intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
					&& (noNetworkLayout == null || noNetworkLayout.getVisibility() == View.GONE
							|| loadingBar == null || loadingBar.getVisibility() == View.GONE)) {
				boolean setNetworkState = checkNetwork(context);
				if (setNetworkState && adapter.getCount() <= 0) {
				}
			}

			// Every call, SMS and alarm ringtone whose id matches takes the broadcast state, and
			// every other one is reset to 0. For example, with broadcast id X and state 1, a pack
			// whose call id is X gets call=1, sms=0 and alarm=0. The early returns also skip the
			// remaining packs and notifyDataSetChanged.
			if (action != null && intent.getAction().equals("com.zaltatro.android.ringtone.load_play")) {
				Ringtone ringtoneState = (Ringtone) intent.getExtras().getSerializable("com.zaltatro.android.ringtone.play_state");
				if (ringtoneState != null) {
					for (PackRingtone packRingtone : data) {
						if (ringtoneState.getId().equals(packRingtone.getCallRingtone().getId())) {
							// both already paused: nothing more to update
							if (packRingtone.getCallRingtone().getPlayState() == 2 && ringtoneState.getPlayState() == 2) {
								return;
							}
							packRingtone.getCallRingtone().setPlayState(ringtoneState.getPlayState());
						} else {
							packRingtone.getCallRingtone().setPlayState(0);
						}
						if (ringtoneState.getId().equals(packRingtone.getSmsRingtone().getId())) {
							if (packRingtone.getSmsRingtone().getPlayState() == 2 && ringtoneState.getPlayState() == 2) {
								return;
							}
							packRingtone.getSmsRingtone().setPlayState(ringtoneState.getPlayState());
						} else {
							packRingtone.getSmsRingtone().setPlayState(0);
						}
						if (ringtoneState.getId().equals(packRingtone.getAlarmRingtone().getId())) {
							if (packRingtone.getAlarmRingtone().getPlayState() == 2 && ringtoneState.getPlayState() == 2) {
								return;
							}
							packRingtone.getAlarmRingtone().setPlayState(ringtoneState.getPlayState());
						} else {
							packRingtone.getAlarmRingtone().setPlayState(0);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
			// Only call ringtones are matched. The first match copies the download state, shows a
			// toast on failure and stops the loop.
			if (action != null && intent.getAction().equals("com.zaltatro.android.ringtone.load_down")) {
				Ringtone ringtoneState = (Ringtone) intent.getExtras().getSerializable("com.zaltatro.android.ringtone.down_state");
				if (ringtoneState != null) {
					for (PackRingtone packRingtone : data) {
						if (ringtoneState.getId().equals(packRingtone.getCallRingtone().getId())) {
							packRingtone.getCallRingtone().setDownloadState(ringtoneState.getDownloadState());
							if (ringtoneState.getDownloadState() == DownloadManager.STATE_FAILED) {
								ToastUtil.show(activity, activity.getString(R.string.music_cache_failed), 1);							
							}
							break;
						}
					}
					adapter.notifyDataSetChanged();
				
				}
			}
		}
	};

	/**
	 * Pulls the id and status from RingtonePlaybackProxy and maps proxy codes to item states, so
	 * proxy 8 becomes 2. It then applies the same match-or-reset rule as the play broadcast. A
	 * matching item already at 2 makes it return without notifying the adapter. It runs on UI
	 * message 530.
	 */
	private void updatePlayingStatus() {
		List<PackRingtone> data = adapter.getRingtones();
		String ringPlayId = RingtonePlaybackProxy.getRingtoneId();
		int ringPlayStatus = RingtonePlaybackProxy.getPlayStatus();
		Logger.debug("kgringPalyer", "KGRingtonePlaybackServiceUtil.getRingtonePlayStatus()" + ringPlayStatus);
		// map the playback service state to the list item state
		if (ringPlayStatus == 3) {
			ringPlayStatus = 1;
		} else if (ringPlayStatus == 8) {
			ringPlayStatus = 2;
		} else if (ringPlayStatus == 7) {
			ringPlayStatus = 5;
		}
		for (PackRingtone packRingtone : data) {
			// A null proxy id skips every pack, so no state is reset.
			if (packRingtone == null || ringPlayId == null)
				continue;
			if (ringPlayId.equals(packRingtone.getCallRingtone().getId())) {
				if (packRingtone.getCallRingtone().getPlayState() == 2 && ringPlayStatus == 2) {
					return;
				}
				packRingtone.getCallRingtone().setPlayState(ringPlayStatus);
			} else {
				packRingtone.getCallRingtone().setPlayState(0);
			}
			if (ringPlayId.equals(packRingtone.getSmsRingtone().getId())) {
				if (packRingtone.getSmsRingtone().getPlayState() == 2 && ringPlayStatus == 2) {
					return;
				}
				packRingtone.getSmsRingtone().setPlayState(ringPlayStatus);
			} else {
				packRingtone.getSmsRingtone().setPlayState(0);
			}
			if (ringPlayId.equals(packRingtone.getAlarmRingtone().getId())) {
				if (packRingtone.getAlarmRingtone().getPlayState() == 2 && ringPlayStatus == 2) {
					return;
				}
				packRingtone.getAlarmRingtone().setPlayState(ringPlayStatus);
			} else {
				packRingtone.getAlarmRingtone().setPlayState(0);
			}
		}
		if (adapter != null && adapter.getCount() > 0)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the main thread for results posted by the worker or by the playback listener.
	 */
	@Override
	protected void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		int what = msg.what;
		switch (what) {
		case 513:
			List<PackRingtone> ringList = (List<PackRingtone>) msg.obj;
			// An empty or null first page keeps the old items, but the footer is still hidden and
			// the list is shown.
			if (ringList != null && ringList.size() > 0) {
				adapter.clearRingtones();
				adapter.addRingtones(ringList);
			}
			// With at most one page of items, the list scrolls back to the top.
			if (adapter.getCount() <= 5) {
				listView.setSelection(0);
			}
			adapter.notifyDataSetChanged();
			listView.setProggressBarVisible(false);
			showList();
			break;
		case 514:
			List<PackRingtone> ringListMore = (List<PackRingtone>) msg.obj;
			if (ringListMore != null && ringListMore.size() > 0) {
				adapter.addRingtones(ringListMore);
			}
			listView.setProggressBarVisible(false);
			if (adapter.getCount() <= 5) {
				listView.setSelection(0);
			}
			adapter.notifyDataSetChanged();
			// The list is shown only when items exist, so an empty append leaves the current panel
			// in place.
			if (adapter.getCount() > 0)
				showList();
			break;
		case 515:
			// Messages 515 to 517 come from fetch exceptions. Each one, like 518, replaces the
			// footer progress with a text.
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
			// A null first-page response shows the no-network panel, but if items are already
			// loaded the list is shown again straight away.
			showNoNetwork();
			if (adapter.getCount() > 0)
				showList();
			break;
		case 528:
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(activity);
			}
			loadingDialog.showWithMessage("正在设置,请稍候...");
			break;
		case 529:
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			break;
		case 530:
			// Posted by the playback listener. On the worker side the same code 530 means a
			// statistics call.
			updatePlayingStatus();
			break;

		case 531:
			listView.setProggressBarVisible(false);
			break;
		}
	}

	@Override
	protected void handleWorkerMessage(Message msg) {
		// Reset on every worker message, including 530.
		hasMore = true;
		PackRingResponse ringResponse = null;
		switch (msg.what) {
		case 257:
			// A refresh always restarts from page 1, however far paging has gone.
			pageNumber = 1;
			try {
				ringResponse = new RingtoneApi().getPackRingList(activity, pageNumber, pageSize, categoryId,CarrierUtil.getCarrierChannel(getApplicationContext()),ToastUtil.getRequestHeaders(activity));
			} catch (ConnectTimeoutException e) {
				postUiEmptyMessage(515);
			} catch (IOException e) {
				postUiEmptyMessage(516);
			} catch (JSONException e) {
				postUiEmptyMessage(517);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Page size 5: a count of 5 keeps paging, a count of 3 ends it, and 0 or a null
			// response keeps hasMore true.
			if (ringResponse != null && ringResponse.getCount() == 5) {
				hasMore = true;
			} else if (ringResponse != null && ringResponse.getCount() > 0) {
				hasMore = false;
			} else {
				hasMore = true;
			}

			waitForFragmentFirstStart();

			// The page is handed to the UI thread as message obj, and 513 replaces the adapter
			// contents with it.
			if (ringResponse != null) {
				Message message = uiHandler.obtainMessage(513, ringResponse.getList());
				super.postUiMessage(message);
			} else {
				uiHandler.sendEmptyMessage(521);
			}
			break;
		case 258:
			try {
				ringResponse = new RingtoneApi().getPackRingList(activity, pageNumber, pageSize, categoryId,CarrierUtil.getCarrierChannel(getApplicationContext()),ToastUtil.getRequestHeaders(activity));
			} catch (ConnectTimeoutException e) {
				postUiEmptyMessage(515);
			} catch (IOException e) {
				postUiEmptyMessage(516);
			} catch (JSONException e) {
				postUiEmptyMessage(517);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (ringResponse != null && ringResponse.getCount() == 5) {
				hasMore = true;
			} else if (ringResponse != null && ringResponse.getCount() >= 0) {
				hasMore = false;
			} else {
				hasMore = true;
			}
			if (ringResponse != null) {
				Message mesMore = uiHandler.obtainMessage(514, ringResponse.getList());
				postUiMessage(mesMore);
			} else {
				// A failed next-page fetch only hides the footer progress.
				postUiEmptyMessage(531);
			}
			break;
		case 530:
			new RingtoneApi().sendStatistics(getActivity(), 8, 0);
			break;
		}
	}

	public void refreshList() {
		sendLoadFirstPage();
	}

	public void sendLoadFirstPage() {
		postWorkerEmptyMessage(257);
	}

	@Override
	public void onPageLoad(int pageSize, int pageIndex) {
		listView.setProggressBarVisible(true);
		int nRecCount = adapter.getCount();
		pageNumber = (nRecCount / pageSize) + 1;
		listView.setPageIndex(pageNumber);

		postWorkerEmptyMessage(258);
	}

	@Override
	public boolean hasNextPage() {
		// True only when the item count is a multiple of 5 and the last fetch did not end the
		// list. For example, 12 items leaves a remainder of 2, so this returns false.
		int nRem = adapter.getCount() % 5;
		return (nRem == 0) && hasMore;
	}

	/**
	 * Loading and no-network states hide the network layer. showList leaves that layer as it is.
	 */
	private void showLoading() {
		noNetworkLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		setNetworkLayerVisible(false);
	}

	private void showNoNetwork() {
		noNetworkLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		setNetworkLayerVisible(false);
	}

	private void showList() {
		noNetworkLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		adapter.notifyDataSetChanged();
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        screenOn = pm.isScreenOn();
		// Playback pauses only when the screen is on, so turning the screen off does not stop a
		// ringtone.
		if(screenOn){
			RingtonePlaybackProxy.pause();
		}
	}

	@Override
	public void onResume() {
		// The current ringtone is the first pack item whose call, SMS or alarm id matches, checked
		// in that order. If the proxy still holds the same source, all states are cleared and that
		// item gets 6. Otherwise the item is reset to 0.
		super.onResume();		
		if (screenOn) {			
			if (RingtonePlaybackProxy.getRingtoneId() != null) {
				String currentRingId = RingtonePlaybackProxy.getRingtoneId();
				List<PackRingtone> data = adapter.getRingtones();
				Ringtone currentRing = null;
				for (PackRingtone packRingtone : data) {
					if (currentRingId.equals(packRingtone.getCallRingtone().getId())) {
						currentRing = packRingtone.getCallRingtone();
						break;
					} else if (currentRingId.equals(packRingtone.getSmsRingtone().getId())) {
						currentRing = packRingtone.getSmsRingtone();
						break;
					} else if (currentRingId.equals(packRingtone.getAlarmRingtone().getId())) {
						currentRing = packRingtone.getAlarmRingtone();
						break;
					}
				}
				if (RingtonePlaybackProxy.isSameDataSource(currentRing)) {
					adapter.resetPlayStates();
					if (currentRing != null) {
						currentRing.setPlayState(6);
						adapter.notifyDataSetChanged();
					}
				} else {
					if (currentRing != null) {
						currentRing.setPlayState(0);
						adapter.notifyDataSetChanged();
					}
				}
			}
			
		} else {
			// Skips recovery once after a screen-off pause and rearms the flag.
			screenOn = true;
		}
	}
}
