/*
 * Shows a screen with a banner carousel above a paged list of ringtones, and keeps the rows' play
 * and download states in step with playback and broadcast events. Slow work goes through message
 * codes handled in handleWorkerMessage, and results come back as codes handled in handleUiMessage.
 * At startup, code 259 loads the recommend slots and then posts 769. That calls loadBannerData,
 * which takes the first slot's category id, shows any cached banners and sends 257 for page one,
 * which arrives as 513. Scrolling to the end sends 258, which arrives as 514. Both sides share
 * categoryList, categoryId, currentPage and hasMorePages. onCreateView must build the views before
 * onActivityCreated uses them.
 */
package com.zaltatro.ringtone.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cmsc.cmmusic.init.InitCmmInterface;
import com.zaltatro.android.R;
import com.zaltatro.common.account.AccountManager;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.service.playback.IPlaybackCallback.PlaybackCallbackStub;
import com.zaltatro.common.service.statistics.StatisticsManager;
import com.zaltatro.common.statistics.trace.StatisticsKeys;
import com.zaltatro.common.statistics.trace.task.StatisticsEvent;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.ringtone.adapter.DisplayOrderComparator;
import com.zaltatro.ringtone.adapter.RingtoneRbtAdapter;
import com.zaltatro.ringtone.adapter.SlideImageAdapter;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.app.RingtoneImageUtil;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.download.DownloadManager;
import com.zaltatro.ringtone.entity.BannerGroup;
import com.zaltatro.ringtone.entity.BannerInfo;
import com.zaltatro.ringtone.entity.CategoryBean;
import com.zaltatro.ringtone.entity.CategoryList;
import com.zaltatro.ringtone.entity.RingtoneListResponse;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.CmmInitTask;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.BaseWorkerFragment;
import com.zaltatro.ringtone.widget.LoadingDialog;
import com.zaltatro.ringtone.widget.PointWidget;
import com.zaltatro.ringtone.widget.SlideImageViewPager;
import com.zaltatro.ringtone.widget.XXListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * 热门铃声
 */
public class KGBestHotFragment extends BaseWorkerFragment implements ViewPager.OnPageChangeListener,
		SlideImageViewPager.OnFlipViewListener, XXListView.PageLoadListener {

	/** The activity. */
	private static FragmentActivity activity;

	/** The avd inner bar. */
	private LinearLayout bannerContainer;

	/** The best hot listview. */
	private XXListView listView;

	/** The view pager. */
	private SlideImageViewPager bannerPager;

	/** The banner cache file name. */
	public static String bannerDataFile = "banner.data";

	/** Load mode of the first page. */
	public static int LOAD_FIRST_PAGE = 1;

	/** Load mode of a refresh. */
	public static int LOAD_REFRESH = 2;

	/** The point widget. */
	private PointWidget pointWidget;

	/** The current page. */
	private int currentPage = 0;

	/** The page size. */
	private final int pageSize = 20;

	/** The has more pages. */
	private boolean hasMorePages = true;

	/** The header view. */
	private RelativeLayout headerView;

	/** The banner views. */
	private final ArrayList<View> bannerViews = new ArrayList<View>();

	/** The max banner count. */
	public static int MAX_BANNER_COUNT = 4;

	/** The auto scroll delay. */
	private final int autoScrollDelay = 5000;

	/** The no internet view. */
	private LinearLayout noInternetView;

	/** The loading bar. */
	private View loadingBar;

	/** The network state layer. */
	private RelativeLayout networkStateLayer;

	/** The recommend slots file. */
	public static String recommendSlotsFile = "recommend_slots.data";

	/**
	 * Registered with RingtonePlaybackProxy in initViews and removed in onDestroyView. Each of its
	 * callbacks posts 530, so every row state refresh happens in handleUiMessage.
	 */
	KGBestHotFragment.PlaybackCallback playbackCallback;

	/** The category id. */
	private int categoryId = 0;

	private final int defaultLoadMode = 1;

	protected LoadingDialog loadingDialog;

	/**
	 * Filled by worker code 259. When it or its list is null, the retry listener and the network
	 * receiver send 259 to reload the slots; otherwise they send 257 to reload only the first
	 * page.
	 */
	protected CategoryList categoryList;

	/**
	 * Holds the rows shown by listView. Its row count drives the empty-or-list choice, the paging
	 * in onPageLoad and hasNextPage, and the play and download state updates.
	 */
	public RingtoneRbtAdapter ringtoneAdapter;

	private final String searchKeyword = "";

	/** Number of activation statistics sent. */
	public static int connectFailCount = 0;

	/**
	 * Set in onPause from the screen state. A false value makes onResume skip one play state
	 * resync and then resets it to true.
	 */
	private boolean screenWasOn = true;

	/**
	 * Filled by getLastUpdateDate from the stored recommend date; that method reuses this Date
	 * object rather than making a new one.
	 */
	private Date lastUpdateDate;

	private String bannerTitle;

	/**
	 * Created at most once per view lifetime. onDestroyView unregisters it and sets it back to
	 * null, so the next onActivityCreated registers a fresh receiver.
	 */
	private NetworkChangeReceiver networkReceiver = null;

	/**
	 * The index argument is not stored. The category comes from saved state or from the first
	 * recommend slot in loadBannerData.
	 */
	public static KGBestHotFragment newInstance(int index) {
		KGBestHotFragment mKGBestHotFragment = new KGBestHotFragment();
		return mKGBestHotFragment;
	}

	@Override
	public void onSaveInstanceState(Bundle output) {
		super.onSaveInstanceState(output);
		// The value saved under "ctId" is read back in onCreateView before the views are built.
		if (output != null) {
			output.putInt("ctId", categoryId);
		}

	}

	public static ImageLoader imageLoader;

	/**
	 * The loader is static, so all instances share it. It is rebuilt each time onActivityCreated
	 * runs, and stopped and released in onDestroyView.
	 */
	public static void initImageLoader(FragmentActivity activity) {
		imageLoader = new ImageLoader(activity, Constants.IMAGE_CACHE_DIR);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */

	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();

		initImageLoader(activity);
		// showLoading touches noInternetView, loadingBar and listView, so initViews must already
		// have run from onCreateView.
		showLoading();

		// Starts the chain 259, 769, loadBannerData, 257 that fills both the banner and the list.
		requestCategories(getView());
		// At this point categoryId is still 0, or the value restored from "ctId". loadBannerData
		// may change it later.
		ringtoneAdapter = new RingtoneRbtAdapter(activity, searchKeyword, KGRingtoneMainFragment.instance, categoryId);
		listView.setAdapter(ringtoneAdapter);
		ringtoneAdapter.setHandler(uiHandler);
		ringtoneAdapter.setListView(listView);
		// Only for the "cmm" carrier code: if InitCmmInterface reports that it is not yet set up,
		// worker code 260 runs CmmInitTask.
		if (CarrierUtil.getCarrierCode(activity) != null
				&& "cmm".equalsIgnoreCase(CarrierUtil.getCarrierCode(activity))) {
			if (!InitCmmInterface.initCheck(activity)) {
				// 执行init
				sendWorkerEmpty(260);
			}
		}
		// Worker code 9 sends statistics event 7 and increments connectFailCount. The network
		// receiver resends it on later connectivity changes once that count is above zero.
		if (!RingtonePrefs.isFirstInstall(getActivity())) {
			Message msg = Message.obtain();
			msg.what = 9;
			postToWorker(msg);
		}
		lastUpdateDate = getLastUpdateDate();
		// One receiver handles both connectivity changes and the download state broadcasts for
		// single ringtones.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("com.zaltatro.android.ringtone.load_down");
		if (null == networkReceiver) {
			networkReceiver = new NetworkChangeReceiver();
		}
		getActivity().registerReceiver(networkReceiver, filter);
		// Sets the initial visibility of the network state layer; the receiver updates it on each
		// connectivity broadcast.
		checkNetworkState(getActivity());
		sendWorkerEmpty(10);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ring_fragment_kgbesthotfragment, null);
		// categoryId is restored before initViews runs, so the restored value is what
		// onActivityCreated passes to the adapter.
		if (savedInstanceState != null) {
			categoryId = savedInstanceState.getInt("ctId");
		}
		if (this.isAdded()) {
			initViews(view, inflater);
		}
		return view;
	}

	/**
	 * Inits the views.
	 * 
	 * @param view
	 *            the view
	 */
	private void initViews(View view, LayoutInflater inflater) {
		listView = (XXListView) view.findViewById(R.id.besthot_listview);
		listView.setOnPageLoadListener(this);
		// The list starts at page index 1. onPageLoad later sets it from the row count.
		listView.setPageIndex(1);

		noInternetView = (LinearLayout) view.findViewById(R.id.no_internet_id);
		noInternetView.setOnClickListener(retryClickListener);

		networkStateLayer = (RelativeLayout) view.findViewById(R.id.ringtone_layer_network_state);
		loadingBar = view.findViewById(R.id.loading_bar);

		listView.setPageSize(pageSize);
		initHeaderView(inflater);
		// The banner header is added as a non-selectable list item, with a null data object.
		listView.addHeaderView(headerView, null, false);

		playbackCallback = new PlaybackCallback();
		// The listener is added here and removed in onDestroyView, so each view lifetime registers
		// exactly one callback.
		RingtonePlaybackProxy.addPlayStateListener(playbackCallback);
	}

	/**
	 * Inits the header view.
	 * 
	 * @param inflater
	 *            the inflater
	 */
	private void initHeaderView(LayoutInflater inflater) {

		headerView = (RelativeLayout) inflater.inflate(R.layout.ring_recommend_ring_head, null);

		bannerContainer = (LinearLayout) headerView.findViewById(R.id.avd_view);

		pointWidget = (PointWidget) headerView.findViewById(R.id.pointWidget1);
		// Every header child stays hidden until setupBanner makes them visible, so no empty banner
		// area shows before data arrives.
		for (int i = 0; i < headerView.getChildCount(); i++) {
			headerView.getChildAt(i).setVisibility(View.GONE);
		}
		pointWidget.setPointSize(8, 8);
		KGRingtoneMainFragment.instance.addIgnoredView(headerView);
		// The banner height is the screen width times 28/72; for example, a 720 px wide screen
		// gives 720 * 28 / 72 = 280 px.
		int imgHeight = ToastUtil.getScreenWidth(getActivity()) * 28 / 72;
		ViewGroup.LayoutParams avdParam = bannerContainer.getLayoutParams();
		avdParam.height = imgHeight;
		bannerContainer.setLayoutParams(avdParam);
	}

	private Date getLastUpdateDate() {
		// The stored timestamp is copied into the existing Date when there is one, so callers
		// holding lastUpdateDate see the update.
		long timestamp = RingtonePrefs.getRecommendDate(getActivity());
		if (lastUpdateDate == null) {
			lastUpdateDate = new Date(timestamp);
		} else {
			lastUpdateDate.setTime(timestamp);
		}
		return lastUpdateDate;
	}

	/**
	 * showLoading, showList and showEmpty each make exactly one of the retry view, the loading bar
	 * and the list visible.
	 */
	private void showLoading() {
		noInternetView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	private void showList() {
		noInternetView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	private void showEmpty() {
		noInternetView.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		// The retry view replaces the offline notice, so the network layer is hidden while it is
		// shown.
		setNetworkStateVisible(false);
	}

	public boolean checkNetworkState(Context context) {
		// A null context returns false and leaves the network layer unchanged.
		if (context == null) {
			return false;
		}
		// Shows the network layer only while ToastUtil reports that no network is available, and
		// returns that same result to the caller.
		boolean isNetworkReachable = ToastUtil.isNetworkAvailable(context);
		if (isNetworkReachable) {
			setNetworkStateVisible(false);
		} else {
			setNetworkStateVisible(true);
		}
		return isNetworkReachable;

	}

	public void setNetworkStateVisible(Boolean flag) {
		if (flag) {
			networkStateLayer.setVisibility(View.VISIBLE);
		} else {
			networkStateLayer.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		if (networkReceiver != null) {
			// Unregistering and setting the field to null here pairs with registerReceiver in
			// onActivityCreated.
			getActivity().unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}

		imageLoader.stop();
		imageLoader.release();

		RingtonePlaybackProxy.removePlayStateListener(playbackCallback);
		KGRingtoneMainFragment.instance.removeIgnoredView(headerView);
		ringtoneAdapter.release();
		super.onDestroyView();
	}

	/**
	 * Every playback event is sent on as UI code 530 instead of touching the adapter directly from
	 * the callback.
	 */
	private class PlaybackCallback extends PlaybackCallbackStub {
		@Override
		public void onBufferingUpdate(int percent) throws RemoteException {
			Logger.debug("kgringPalyer", "onBufferingUpdate(int percent),percent:" + percent);
			postUiEmptyMessage(530);
		}

		@Override
		public void onPrepared() throws RemoteException {
			Logger.debug("kgringPalyer", "onPrepared()");
			postUiEmptyMessage(530);
		}

		@Override
		public void onCompletion() throws RemoteException {
			Logger.debug("kgringPalyer", "onCompletion()");
			postUiEmptyMessage(530);
		}

		@Override
		public void onError(int what, int extra) throws RemoteException {
			Logger.debug("kgringPalyer", "onError(int what, int extra)");
			postUiEmptyMessage(530);

		}
	}

	private void refreshPlayingState() {
		List<Ringtone> data = ringtoneAdapter.getRingtones();
		String ringPlayId = RingtonePlaybackProxy.getRingtoneId();
		int ringPlayStatus = RingtonePlaybackProxy.getPlayStatus();
		Logger.debug("kgringPalyer", "KGRingtonePlaybackServiceUtil.getRingtonePlayStatus()" + ringPlayStatus);
		// map the player's state onto the list item state
		if (ringPlayStatus == 3) {
			ringPlayStatus = 1;
		} else if (ringPlayStatus == 8) {
			ringPlayStatus = 2;
		} else if (ringPlayStatus == 7) {
			ringPlayStatus = 5;
		}

		// Rows whose id differs from the playing id are reset to state 0. When there is no playing
		// id, every row is reset.
		for (Ringtone ms : data) {
			if (ringPlayId == null || ms == null || !ringPlayId.equals(ms.getId())) {
				ms.setPlayState(0);
			} else {
				// When the matching row already holds the mapped state 1, 2 or 6, the method
				// returns at once. Later rows keep their old state and no notify happens. For
				// example, status 8 maps to 2, so a row already in state 2 stops the loop here.
				if ((ms.getPlayState() == 2 && ringPlayStatus == 2)
						|| (ms.getPlayState() == 1 && ringPlayStatus == 1)
						|| (ms.getPlayState() == 6 && ringPlayStatus == 6)) {
					return;
				}
				ms.setPlayState(ringPlayStatus);
			}
		}

		// The adapter is notified only when it has rows.
		if (ringtoneAdapter != null && ringtoneAdapter.getCount() > 0) {
			ringtoneAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void handleUiMessage(Message msg) {

		super.handleUiMessage(msg);
		int what = msg.what;
		switch (what) {
		case 513:
			@SuppressWarnings("unchecked")
			List<Ringtone> ringtoneList = (List<Ringtone>) msg.obj;

			// Code 513 carries the first page. A non-empty page replaces all rows and scrolls to
			// the top; an empty or null page keeps the current rows.
			if (ringtoneList != null && ringtoneList.size() > 0) {
				ringtoneAdapter.clearRingtones();
				ringtoneAdapter.addRingtones(ringtoneList);
				ringtoneAdapter.notifyDataSetChanged();
				listView.setSelection(0);
			}
			// The retry view is shown only when there are no rows and setupBanner has not tagged
			// the header with a banner group.
			if (ringtoneAdapter.getCount() <= 0 && headerView.getTag() == null) {
				showEmpty();
			} else {
				showList();
			}
			break;
		// Code 514 carries a further page. Its rows are appended to the existing ones, and the
		// footer spinner is hidden.
		case 514:
			@SuppressWarnings("unchecked")
			List<Ringtone> ringtoneListMore = (List<Ringtone>) msg.obj;

			if (ringtoneListMore != null && ringtoneListMore.size() > 0) {
				ringtoneAdapter.addRingtones(ringtoneListMore);
			}
			listView.setProggressBarVisible(false);
			// With 20 rows or fewer, only the first page is loaded, so the list jumps back to the
			// top.
			if (ringtoneAdapter.getCount() <= 20) {
				listView.setSelection(0);
			}
			ringtoneAdapter.notifyDataSetChanged();
			if (ringtoneAdapter.getCount() <= 0 && headerView.getTag() == null) {
				showEmpty();
			}
			if (ringtoneAdapter.getCount() > 0) {
				showList();
			}
			break;
		// Codes 515 to 518 put a fixed message into the list footer after a timeout, an I/O error,
		// a parse error or the end of the data.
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
		case 519:
			setupBanner(msg);
			break;

		// Moves the pager one step forward. onPageSelected handles the wrap from the trailing copy
		// back to the first real banner.
		case 520:
			if (bannerPager != null) {
				bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1);
			}
			break;
		// Posted when the first page request gave no response, so the screen leaves the loading
		// state.
		case 521:
			if (ringtoneAdapter.getCount() <= 0 && headerView.getTag() == null) {
				showEmpty();
			}
			if (ringtoneAdapter.getCount() > 0) {
				showList();
			}

			break;
		case 528:
			// The dialog is created on the first 528 and reused after that. Code 529 dismisses it
			// only if it exists.
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(activity);
			}
			loadingDialog.show();
			break;
		case 529:
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			break;
		case 530:
			refreshPlayingState();
			break;
		// Posted by worker code 259 once the recommend slots are loaded.
		case 769:
			loadBannerData();
			break;
		}

	}

	private void setupBanner(Message msg) {
		BannerGroup result = (BannerGroup) msg.obj;
		ArrayList<BannerInfo> mList = result.getBanners();
		// A group with no banner list hides the banner container. A non-null list rebuilds the
		// pager from scratch each time.
		if (mList == null) {

			bannerContainer.setVisibility(View.GONE);
		} else {

			bannerContainer.setVisibility(View.VISIBLE);
			bannerPager = new SlideImageViewPager(activity);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			bannerPager.setLayoutParams(params);
			bannerPager.setOffscreenPageLimit(0);
			bannerPager.setParentList(listView);

			int tag = msg.arg1;
			// Tagging the header with the group is what handleUiMessage checks to decide whether
			// the screen counts as empty.
			headerView.setTag(result);
			// Only a refresh clears the old indicator dots; a first page load keeps them.
			if (tag == LOAD_REFRESH) {
				pointWidget.removeAllViews();
			}
			bannerViews.clear();
			DisplayOrderComparator sortBannerComp = new DisplayOrderComparator();
			// The banners are sorted by display order and cut to MAX_BANNER_COUNT from the end.
			// For example, 6 banners lose indexes 5 and 4, which leaves the first 4.
			Collections.sort(mList, sortBannerComp);
			if (mList.size() > MAX_BANNER_COUNT) {
				for (int j = mList.size() - 1; j > MAX_BANNER_COUNT - 1; j--) {
					mList.remove(j);
				}
			}
			for (int i = 0; i < mList.size(); i++) {
				ImageView iv = new ImageView(activity);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setId(100 + i);
				iv.setImageResource(R.drawable.ring_load_banner);
				iv.setOnClickListener(bannerClickListener);
				iv.setTag(mList.get(i));
				bannerViews.add(iv);
				// Only the first banner's image is loaded here. The others keep their placeholder
				// until onPageSelected loads the page that comes into view.
				if (i == 0) {
					ImageLoader.ImageListener listener = RingtoneImageUtil.createImageListener(iv, R.drawable.ring_load_banner,
							R.drawable.ring_load_banner);
					imageLoader.loadImage(mList.get(i).getImageUrl(activity), listener);
				}

			}

			int size;
			// wrap the pages with a copy of the last banner in front and of the first one behind
			if (mList != null && mList.size() > 1) {
				int j = bannerViews.size() - 1;

				ImageView head = new ImageView(activity);
				head.setScaleType(ImageView.ScaleType.FIT_XY);
				head.setTag(mList.get(j));

				ImageLoader.ImageListener listener = RingtoneImageUtil.createImageListener(head, R.drawable.ring_load_banner,

				R.drawable.ring_load_banner);
				imageLoader.loadImage(mList.get(j).getImageUrl(activity), listener);
				bannerViews.add(0, head);

				ImageView footer = new ImageView(activity);
				footer.setTag(mList.get(0));
				footer.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.ImageListener listenerFooter = RingtoneImageUtil.createImageListener(footer,
						R.drawable.ring_load_banner,

						R.drawable.ring_load_banner);
				imageLoader.loadImage(mList.get(0).getImageUrl(activity), listenerFooter);
				bannerViews.add(footer);
				size = bannerViews.size() - 2;
			} else {
				size = bannerViews.size();
			}

			SlideImageAdapter adapter = new SlideImageAdapter(activity, bannerViews);
			bannerPager.setAdapter(adapter);
			bannerPager.setOnPageChangeListener(this);
			bannerPager.setOnFlipViewListener(this);
			pointWidget.resetPoints();
			// size equal to the page count means there is no wrap, so the pager stays on page 0.
			// Otherwise it starts on page 1, the first real banner.
			if (size == bannerViews.size()) {
				pointWidget.setPoint(0);
			} else {
				bannerPager.setCurrentItem(1);
				pointWidget.setPoint(0);
			}
			if (pointWidget.getPointLenth() != size) {
				pointWidget.setPointCount(size);
			}
			// Auto-scroll is armed only for a wrapped carousel. Removing the pending runnable and
			// any 520 first keeps at most one timer.
			if (size != bannerViews.size()) {
				uiHandler.removeCallbacks(autoScrollRunnable);
				uiHandler.removeMessages(520);
				uiHandler.postDelayed(autoScrollRunnable, autoScrollDelay);
			}
			for (int i = 0; i < headerView.getChildCount(); i++) {
				headerView.getChildAt(i).setVisibility(View.VISIBLE);
			}
			// A single banner shows no dots.
			if (mList != null && mList.size() == 1) {
				pointWidget.setVisibility(View.GONE);
			} else {
				pointWidget.setVisibility(View.VISIBLE);
			}
			// Any earlier pager is removed so the container holds only the new one.
			bannerContainer.removeAllViews();
			bannerContainer.addView(bannerPager);
		}
	}

	@Override
	public void handleWorkerMessage(Message msg) {

		String phoneType = "0%201%202";
		Header[] headers;
		String name;
		String value;
		CmmInitTask mInitializeAsyncTask;
		// hasMorePages is reset to true at the start of every worker message, whatever its code.
		hasMorePages = true;
		RingtoneListResponse ringResponse = null;
		switch (msg.what) {

		// Codes 9, 10 and 11 each send one statistics call with event 7, 1 or 8; only code 9
		// increments connectFailCount.
		case 9:
			RingtoneApi ringtoneApi = new RingtoneApi();
			ringtoneApi.sendStatistics(getActivity(), 7, 0);
			connectFailCount++;
			break;
		case 10:
			RingtoneApi openApi = new RingtoneApi();
			openApi.sendStatistics(getActivity(), 1, 0);
			break;
		case 11:
			RingtoneApi closeApi = new RingtoneApi();
			closeApi.sendStatistics(getActivity(), 8, 0);
			break;
		// Code 257 always asks for page 1. After an exception, the matching error code is posted,
		// and the null response then leads to 521 as well.
		case 257:
			currentPage = 1;
			try {
				ringResponse = new RingtoneApi().getCategoryRingtones(activity, phoneType, categoryId, currentPage,
						pageSize, ToastUtil.getRequestHeaders(activity));
			} catch (ConnectTimeoutException e) {
				postUiEmptyMessage(515);
			} catch (IOException e) {
				postUiEmptyMessage(516);
			} catch (JSONException e) {
				postUiEmptyMessage(517);
			}

			// A full page of 20 means more may follow, and 1 to 19 rows means this is the last
			// page. A null or empty response leaves hasMorePages true. For example, 13 rows set it
			// to false.
			if (ringResponse != null && ringResponse.getCount() == pageSize) {
				hasMorePages = true;
			} else if (ringResponse != null && ringResponse.getCount() > 0) {
				hasMorePages = false;
			} else {
				hasMorePages = true;
			}
			if (ringResponse != null) {
				Message ringMsg = uiHandler.obtainMessage(513, ringResponse.getRingtones());
				super.postUiMessage(ringMsg);
			} else {
				postUiEmptyMessage(521);
			}
			break;
		// Code 258 asks for the currentPage set in onPageLoad. When the response is null, only the
		// error code from the catch is posted.
		case 258:
			try {
				ringResponse = new RingtoneApi().getCategoryRingtones(activity, phoneType, categoryId, currentPage,
						pageSize, ToastUtil.getRequestHeaders(activity));
			} catch (ConnectTimeoutException e) {
				postUiEmptyMessage(515);
			} catch (IOException e) {
				postUiEmptyMessage(516);
			} catch (JSONException e) {
				postUiEmptyMessage(517);
			}
			if (ringResponse != null && ringResponse.getCount() == pageSize) {
				hasMorePages = true;
			} else if (ringResponse != null && ringResponse.getCount() > 0) {
				hasMorePages = false;
			} else {
				hasMorePages = true;
			}
			if (ringResponse != null) {
				Message message = uiHandler.obtainMessage(514, ringResponse.getRingtones());
				postUiMessage(message);
			}
			break;
		case 259:
			categoryList = new RingtoneApi().getRecommendSlots(activity, ToastUtil.getRequestHeaders(activity));
			// The slots are cached to recommendSlotsFile only when the list is non-empty. 769 is
			// posted either way, and loadBannerData then decides between banners and the retry
			// view.
			if (categoryList != null && categoryList.getList() != null
					&& categoryList.getList().size() > 0) {
				ToastUtil.saveObject(activity, recommendSlotsFile, categoryList);
			}

			KGRingtoneMainFragment.instance.waitForFragmentFirstStart();
			postUiEmptyMessage(769);
			break;

		// Only the first request header's name and value are passed to CmmInitTask.
		case 260:
			headers = ToastUtil.getRequestHeaders(activity);
			name = headers[0].getName();
			value = headers[0].getValue();
			HashMap<String, String> headerTable = new HashMap<String, String>();
			headerTable.put(name, value);
			mInitializeAsyncTask = new CmmInitTask(activity, headerTable, null);
			mInitializeAsyncTask.execute();
			break;
		}
	}

	/**
	 * The Class NetworkChangeReceiver.
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			List<Ringtone> data = ringtoneAdapter.getRingtones();
			// A download state broadcast updates the first row with the same id and shows a toast
			// if the new state is STATE_FAILED. The adapter is notified whether or not a row
			// matched.
			if (action != null && intent.getAction().equals("com.zaltatro.android.ringtone.load_down")) {
				Bundle mBundle = intent.getExtras();
				Ringtone ringtoneState = (Ringtone) mBundle.getSerializable("com.zaltatro.android.ringtone.down_state");
				// 获得音乐
				if (ringtoneState != null) {
					for (Ringtone ringtone : data) {
						if (ringtoneState.getId().equals(ringtone.getId())) {
							ringtone.setDownloadState(ringtoneState.getDownloadState());
							if (ringtoneState.getDownloadState() == DownloadManager.STATE_FAILED) {
								ToastUtil.show(activity, activity.getString(R.string.music_cache_failed),
										Toast.LENGTH_SHORT);
							}

							break;
						}
					}
					ringtoneAdapter.notifyDataSetChanged();
				}
			}

			// On a connectivity change, the statistics call is sent again after the first one has
			// run. Once the network is reachable and the list has no rows, loading starts again.
			if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				if (KGBestHotFragment.connectFailCount > 0 && !RingtonePrefs.isFirstInstall(activity)) {
					Message msg = Message.obtain();
					msg.what = 9;
					postToWorker(msg);
				}
				if (checkNetworkState(context)) {
					if (ringtoneAdapter.getCount() < 1) {
						// No slots yet means the whole chain from 259 is restarted; otherwise only
						// the first page is fetched again.
						if (categoryList == null || categoryList.getList() == null) {
							sendWorkerEmpty(259);
							showLoading();
						} else {
							sendWorkerEmpty(257);
							showLoading();
						}
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#
	 * onPageScrollStateChanged(int)
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(
	 * int, float, int)
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected
	 * (int)
	 */
	@Override
	public void onPageSelected(int index) {
		if (bannerPager != null) {
			// The selected page's image is loaded when it comes into view, which is where banners
			// after the first get their real picture.
			if (index < bannerViews.size()) {
				BannerInfo banner = (BannerInfo) bannerViews.get(index).getTag();
				if (banner != null && banner != null) {
					ImageView iv = (ImageView) bannerViews.get(index);
					ImageLoader.ImageListener listener = RingtoneImageUtil.createImageListener(iv, R.drawable.ring_load_banner,
							R.drawable.ring_load_banner);
					imageLoader.loadImage(banner.getImageUrl(activity), listener);
				}
			}
			// Landing on a copy jumps without animation to the real page it copies. For example,
			// with 6 pages, index 0 jumps to 4 and shows dot 3, and index 5 jumps to 1 and shows
			// dot 0.
			if (index == 0) {
				bannerPager.setCurrentItem(bannerViews.size() - 2, false);
				index = bannerViews.size() - 2;
			} else if (index == bannerViews.size() - 1) {
				bannerPager.setCurrentItem(1, false);
				index = 1;
			}
			// Wrapped pages are offset by one, so page 1 shows dot 0.
			int position = index - 1;
			pointWidget.setPoint(position);
			// Every page change restarts the auto-scroll delay of 5 s.
			uiHandler.removeCallbacks(autoScrollRunnable);
			uiHandler.removeMessages(520);
			uiHandler.postDelayed(autoScrollRunnable, autoScrollDelay);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zaltatro.ringtone.widget.SlideImageViewPager.OnFlipViewListener#onFlipEnd()
	 */
	@Override
	public void onFlipEnd() {
		// When the user's drag ends, auto-scroll is armed again after the full delay.
		uiHandler.removeCallbacks(autoScrollRunnable);
		uiHandler.removeMessages(520);
		uiHandler.postDelayed(autoScrollRunnable, autoScrollDelay);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zaltatro.ringtone.widget.SlideImageViewPager.OnFlipViewListener#onFlipMove()
	 */
	@Override
	public void onFlipMove() {
		// While the user drags, any pending auto-scroll step is cancelled so it does not move the
		// pager during the drag.
		uiHandler.removeCallbacks(autoScrollRunnable);
		uiHandler.removeMessages(520);
	}

	/**
	 * Request categories.
	 * 
	 * @param rootView
	 *            the root view
	 */
	private void requestCategories(View rootView) {

		// rootView is not used; the request only sends worker code 259.
		sendWorkerEmpty(259);
	}

	/**
	 * Load banner data.
	 */
	public void loadBannerData() {
		// With no slots, the retry view is shown. Otherwise the first slot's category id becomes
		// the one that worker codes 257 and 258 request.
		if (categoryList != null && categoryList.getList() != null && categoryList.getList().size() > 0) {
			CategoryBean mdlCategoryBean = categoryList.getList().get(0);
			categoryId = mdlCategoryBean.getCategoryId();

			@SuppressWarnings("unchecked")
			BannerGroup mBanner = (BannerGroup) ToastUtil.readObject(activity, (1 + "_") + bannerDataFile);

			if (mBanner != null) {
				ArrayList<BannerInfo> mList = mBanner.getBanners();
				if (mList == null) {
					for (int i = 0; i < headerView.getChildCount(); i++) {
						headerView.getChildAt(i).setVisibility(View.GONE);
					}
				} else {
					Message msg = new Message();
					msg.obj = mBanner;
					msg.arg1 = LOAD_FIRST_PAGE;
					msg.what = 519;
					handleUiMessage(msg);
				}
			}
			// The first page is requested even when no cached banners exist.
			requestRingtoneList();
		} else {
			showEmpty();
		}
	}

	/**
	 * Request ringtone list.
	 */
	public void requestRingtoneList() {

		sendWorkerEmpty(257);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zaltatro.ringtone.widget.XXListView.PageLoadListener#onPageLoad(int, int)
	 */
	@Override
	public void onPageLoad(int pageSize, int pageIndex) {
		// The page is derived from the row count, not counted up. For example, 40 rows with a page
		// size of 20 give 40 / 20 + 1 = 3.
		listView.setProggressBarVisible(true);
		int nRecCount = ringtoneAdapter.getCount();
		currentPage = nRecCount / pageSize + 1;
		listView.setPageIndex(currentPage);
		sendWorkerEmpty(258);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zaltatro.ringtone.widget.XXListView.PageLoadListener#hasNextPage()
	 */
	@Override
	public boolean hasNextPage() {
		// Another page is offered only while the row count is a multiple of 20 and the last
		// response was full. For example, 47 rows give a remainder of 7, so there are no more
		// pages.
		int nRem = ringtoneAdapter.getCount() % 20; // 总记录数%每页记录数
		return (nRem == 0) && hasMorePages;
	}

	/**
	 * Moves the banner to the next page.
	 */
	private final Runnable autoScrollRunnable = new Runnable() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Sends one 520 step and does not repost itself. onPageSelected and onFlipEnd post the
			// runnable again.
			if (bannerViews != null && bannerViews.size() > 1) {
				uiHandler.sendEmptyMessage(520);
			}
		}
	};

	/**
	 * The retry click listener.
	 */
	private final View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// When offline, only a tip is shown. Otherwise the statistics event goes out, the
			// carrier init runs again for "cmm", and loading starts again in the same way as in
			// the network receiver.
			if (!AccountManager.isOnline()) {
				FileUtil.showOfflineTip(getActivity());
			} else {
				sendWorkerEmpty(11);
				if (CarrierUtil.getCarrierCode(activity) != null
						&& "cmm".equalsIgnoreCase(CarrierUtil.getCarrierCode(activity))) {
					sendWorkerEmpty(260);
				}
				if (categoryList == null || categoryList.getList() == null) {
					sendWorkerEmpty(259);
					showLoading();
				} else {
					sendWorkerEmpty(257);
					listView.setProggressBarVisible(true);
					showLoading();
				}
			}
		}
	};

	/**
	 * The banner click listener.
	 */
	private final View.OnClickListener bannerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Statistics code 11 is sent on every click, before the banner's tag is checked.
			sendWorkerEmpty(11);
			BannerInfo mBanner = (BannerInfo) v.getTag();
			Bundle bundle = new Bundle();
			if (mBanner != null) {
				// Only banners whose statistics flag is 1 report a click event.
				if (mBanner.getStatisticsFlag() == 1) {
					StatisticsManager.onEvent(new StatisticsEvent(getActivity(), StatisticsKeys.BANNER_CLICK));
				}
				if (!AccountManager.isOnline()) {
					FileUtil.showOfflineTip(activity);
				} else {
					// Types 1 and 2 open a topic fragment or a pack fragment with the same bundle
					// keys. Any other type does nothing.
					switch (mBanner.getType()) {
					case 1:
						// type: 1 为话题
						bundle.putInt("topicid", mBanner.getTopicId());
						bundle.putString("name", mBanner.getName());
						bundle.putString("bannerUrl", mBanner.getBannerUrl(activity));
						bundle.putString("BannerInTitle", bannerTitle);
						KGRingtoneMainFragment.instance.startFragment(KGTopicFragment.class, bundle);
						break;
					case 2:
						// type: 2 为铃音包
						bundle.putInt("topicid", mBanner.getTopicId());
						bundle.putString("name", mBanner.getName());
						bundle.putString("bannerUrl", mBanner.getBannerUrl(activity));
						bundle.putString("BannerInTitle", bannerTitle);
						KGRingtoneMainFragment.instance.startFragment(KGPackTopicFragment.class, bundle);
						break;
					}
				}
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Playback is paused only if the screen was on. With the screen off, playback keeps going,
		// and onResume skips one resync.
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		screenWasOn = pm.isScreenOn();
		if (screenWasOn) {
			RingtonePlaybackProxy.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Looks for the row of the proxy's current ringtone. If the proxy still has that row as
		// its source, all rows are reset and that row is set to 6. Otherwise the row, if found, is
		// set to 0.
		if (screenWasOn) {
			if (RingtonePlaybackProxy.getRingtoneId() != null) {
				String currentRingId = RingtonePlaybackProxy.getRingtoneId();
				List<Ringtone> data = ringtoneAdapter.getRingtones();
				Ringtone currentRing = null;
				for (Ringtone ms : data) {
					if (currentRingId.equals(ms.getId())) {
						currentRing = ms;
						break;
					}
				}
				if (RingtonePlaybackProxy.isSameDataSource(currentRing)) {
					ringtoneAdapter.resetStates();
					if (currentRing != null) {
						currentRing.setPlayState(6);
						ringtoneAdapter.notifyDataSetChanged();
					}
				} else {
					if (currentRing != null) {
						currentRing.setPlayState(0);
						ringtoneAdapter.notifyDataSetChanged();
					}
				}
			}
		} else {
			// The screen was off at pause, so nothing was paused; the flag is restored for the
			// next pause.
			screenWasOn = true;
		}
	}
}
