/*
 * Shows one topic's ringtone packs in a paged pull list under a banner header. Page requests run
 * on `RequestHandler`, which uses the worker looper, and results come back as messages to
 * `uiHandler`, which fills the adapter and switches between the loading, list and empty views.
 * Playback callbacks post the `syn` code so `syncPlayingState` can mark the matching call, SMS or
 * alarm entry on the UI side. The worker thread writes `totalPages` and `hasMore`, and
 * `onPageLoad` and `canLoadMore` read them. `onActivityCreated` builds both handlers' users before
 * it loads, and `onDestroyView` clears pending messages before it releases the adapter and player.
 */
package com.zaltatro.ringtone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaltatro.android.R;
import com.zaltatro.common.account.AccountManager;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.service.playback.IPlaybackCallback;
import com.zaltatro.common.skin.SkinManager;
import com.zaltatro.common.volley.VolleyError;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.ringtone.adapter.PackRingtoneAdapter2;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.delegate.DelegateFragment;
import com.zaltatro.ringtone.entity.PackRingResponse;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.recevier.HomeKeyEventBroadCastReceiver;
import com.zaltatro.ringtone.widget.RingPullListView;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class KGPackTopicFragment extends DelegateFragment implements
        RingPullListView.OnPageLoadListener {
    /**
     * Codes 257 and 258 are sent to `requestHandler` as page requests. Codes 513 to 521 are
     * results and errors sent to `uiHandler`.
     */
    static final int MSG_LOAD_ERROR = 515;

    static final int MSG_PARSERING_ERROR = 517;

    static final int MSG_REQUEST_RINGTHE_FIRST_PAGE = 257;

    static final int MSG_REQUEST_RINGTHE_NEXTPAGE = 258;

    static final int MSG_RESPONSE_FIRSTPAGE_RINGTHE = 513;

    static final int MSG_RESPONSE_NEXTPAGE_RINGTHE = 514;

    static final int MSG_RESPONSE_EMPTY = 521;

    static final int MSG_ERROR_NET = 516;

    static final int MSG_NO_MORE = 518;

    /**
     * The worker handler handles this code by sending a statistics report, while `syn` below goes
     * to the UI handler to resync play states.
     */
    private static final int statistics = 531;

    private final static int syn = 530;

    private FragmentActivity activity;

    /**
     * Built on `getWorkerLooper()`, so the blocking `RingtoneApi` calls run off the UI thread.
     */
    RequestHandler requestHandler;

    private RingPullListView pullListView;

    private PackRingtoneAdapter2 adapter;

    /**
     * Despite its name, this holds the page number sent with each request. It is set to 1 for the
     * first page and to `count / pageSize + 1` in `onPageLoad`.
     */
    private int totalPages = 0;

    /**
     * Used both as the request size and as the divisor in `canLoadMore`, so a page is judged full
     * when it returns exactly 5 rows.
     */
    private final int defaultPageSize = 5;

    /**
     * Written by the worker thread in `RequestHandler` and read on the UI thread by `canLoadMore`.
     */
    private boolean hasMore = true;

    private Date lastUpdateDate;

    private RelativeLayout slideHeaderView;

    LinearLayout titleAlphaLayout;

    private ImageLoader imageCache;

    private String bannerUrl;

    private int topicId;

    private String topicName;

    private View titleShadow;

    private boolean isFromPush;

    private LinearLayout noInternetLayout;

    private View loadingBar;

    private int lastState = 0;

    /**
     * This and `titleBarHeight` are summed in the scroll listener to give the offset where the
     * title bar switches style.
     */
    private int slideHeaderBottomHeight;

    private int titleBarHeight;
    HomeKeyEventBroadCastReceiver homeKeyReceiver = null;

    /**
     * Recorded in `onPause`. When the screen was off, `onResume` only resets it to true and skips
     * the play-state check.
     */
    private boolean screenOn = true;

    private int playlistUpdateHeight = 0;

    RelativeLayout titleBarLayout;

    public KGPackTopicFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ring_activity_kgpackringtone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pagination starts at page 1, which matches the first-page request in `RequestHandler`.
        pullListView = (RingPullListView) findView(R.id.ring_packtopic_pull_list);
        pullListView.setPageIndex(1);
        pullListView.setOnPageLoadListener(this);
        noInternetLayout = (LinearLayout) findView(R.id.no_internet_id);
        noInternetLayout.setOnClickListener(noInternetClickListener);
        loadingBar = findView(R.id.loading_bar);
        titleAlphaLayout = (LinearLayout) findView(R.id.CommonTitleAphaLL);
        titleBarLayout = (RelativeLayout) findView(R.id.common_title_bar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order here matters. `initHeaderView` must run before `setupListView` and the banner
        // branch, which use `slideHeaderView` and `headerImage`, and the adapter and
        // `requestHandler` must exist before `setupListView` and `loadData`.
        activity = getActivity();
        imageCache = new ImageLoader(activity, "ring_img_cache");
        LayoutInflater inflater = getInflater();
        lastState = 0;
        Bundle bundle = getArguments();
        // Requires non-null arguments. A missing `topicid` reads as 0 and a missing `bannerUrl` as
        // null.
        topicId = bundle.getInt("topicid");
        topicName = bundle.getString("name");
        isFromPush = bundle.getBoolean("isFromPush", false);
        bannerUrl = bundle.getString("bannerUrl");
        String bannerInTitle = bundle.getString("BannerInTitle");

        // Registered here and unregistered in `onDestroyView`. The playback listener added next is
        // likewise removed there.
        homeKeyReceiver = new HomeKeyEventBroadCastReceiver();
        registerReceiver(homeKeyReceiver, new IntentFilter(
                "android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        /************************相关listener绑定************************
         */
        RingtonePlaybackProxy.addPlayStateListener(playbackListener);
        initTitleBar();

        requestHandler = new RequestHandler(getWorkerLooper());
        initHeaderView(inflater);
        adapter = new PackRingtoneAdapter2(activity, uiHandler, isFromPush,
                bannerInTitle, KGPackTopicFragment.this, topicId);
        adapter.setListView(pullListView);
        pullListView.setPageSize(defaultPageSize);
        // Sets `lastUpdateDate` from the stored recommend timestamp through `refreshDate`.
        lastUpdateDate = refreshDate();
        setupListView();
        // With a banner URL the image loads asynchronously and `bannerLoadCallback` may later
        // enlarge the header to 224dp. Without one, the header shrinks to 45dp and the title
        // shadow is shown instead.
        if (!TextUtils.isEmpty(bannerUrl)) {
            imageCache.loadImage(bannerUrl, bannerLoadCallback);
            headerImage.setVisibility(View.VISIBLE);
            titleShadow.setVisibility(View.GONE);
        } else {
            headerImage.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ToastUtil.dip2px(activity, 45.0F)));
            titleShadow.setVisibility(View.VISIBLE);
        }
        // The spinner is shown before the request so it stays up until the first UI result swaps
        // in the list or empty view.
        showLoading();
        loadData();
    }

    public void setupListView() {
        // These pixel sizes feed the scroll listener's threshold and are read once per view
        // creation.
        titleBarHeight = this.getHostContext().getResources().getDimensionPixelSize(R.dimen.common_title_bar_height);
        playlistUpdateHeight = this.getHostContext().getResources().getDimensionPixelSize(R.dimen.playlist_update_layout_height);
        slideHeaderBottomHeight = this.getHostContext().getResources().getDimensionPixelSize(R.dimen.bills_detail_slideheader_bottombar_content_height);
        pullListView.setSlideHeaderBackground(R.drawable.ring_load_banner2);
        pullListView.setSlideHeaderView(slideHeaderView);
        // The slide header gets its default height and placeholder background before the banner
        // callback may replace them.
        pullListView.setDefaultSlideHeaderViewHeight(FileUtil.getSlideHeaderHeight());
        pullListView.setHeaderDividersEnabled(false);
        pullListView.setDivider(null);
        pullListView.setAdapter(adapter);
        pullListView.setOnScrollListener(scrollListener);
    }

    /**
     * `showLoading`, `showList` and `showEmpty` each leave exactly one of the three views visible.
     */
    private void showLoading() {
        noInternetLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        pullListView.setVisibility(View.GONE);
    }

    private void showList() {
        noInternetLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        pullListView.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        noInternetLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.GONE);
        pullListView.setVisibility(View.GONE);
    }

    private void loadData() {
        requestFirstPage();
    }

    // --------------------------------------------------- 标题栏部分

    private ImageView headerImage;

    /**
     * The header is inflated with no parent because `setupListView` hands it to the pull list.
     * `titleShadow` comes from the fragment's own layout instead.
     */
    private void initHeaderView(LayoutInflater inflater) {
        slideHeaderView = (RelativeLayout) inflater.inflate(
                R.layout.ring_activity_kgpackringtone_header, null);
        headerImage = (ImageView) slideHeaderView.findViewById(R.id.listHeaderImg);
        titleShadow = findView(R.id.common_titile_shadow);
    }

    public class RequestHandler extends Handler {

        public RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            PackRingResponse response = null;

            String phoneType = CarrierUtil.getCarrierChannel(activity);

            // Reset before every message, statistics included. Only a short non-empty page clears
            // it below.
            hasMore = true;
            switch (msg.what) {
                case MSG_REQUEST_RINGTHE_FIRST_PAGE:
                    // A first-page request always fetches page 1, whatever `onPageLoad` stored
                    // earlier.
                    totalPages = 1;
                    // On any exception `response` stays null. Timeouts, I/O and JSON failures each
                    // map to a UI error code before the empty handling below.
                    try {
                        response = new RingtoneApi().getPackRingList(activity,
                                totalPages, defaultPageSize, topicId, phoneType,
                                ToastUtil.getRequestHeaders(activity));
                    } catch (ConnectTimeoutException e) {
                        sendUiCode(MSG_LOAD_ERROR);
                    } catch (IOException e) {
                        sendUiCode(MSG_ERROR_NET);
                    } catch (JSONException e) {
                        sendUiCode(MSG_PARSERING_ERROR);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // For example, a count of 5 keeps `hasMore` true, a count of 3 sets it false,
                    // and a count of 0 or a null response leaves it true.
                    if (response != null && response.getCount() == defaultPageSize) {
                        hasMore = true;
                    } else if (response != null && response.getCount() > 0) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                    if (response != null) {
                        waitForFragmentFirstStart();
                        // The page list rides in `msg.obj`, and the UI handler casts it back to
                        // `List<PackRingtone>`.
                        Message ringMsg = uiHandler.obtainMessage(
                                MSG_RESPONSE_FIRSTPAGE_RINGTHE, response.getList());
                        postUiMessage(ringMsg);
                    } else {
                        // A failed first page still reaches the UI as an empty result, so the
                        // loading spinner is replaced by either the list or the no-internet view.
                        sendUiCode(MSG_RESPONSE_EMPTY);
                    }
                    break;
                case MSG_REQUEST_RINGTHE_NEXTPAGE:
                    try {
                        // Uses the page number that `onPageLoad` computed just before queuing this
                        // message.
                        response = new RingtoneApi().getPackRingList(activity,
                                totalPages, defaultPageSize, topicId, phoneType,
                                ToastUtil.getRequestHeaders(activity));
                    } catch (ConnectTimeoutException e) {
                        sendUiCode(MSG_LOAD_ERROR);
                    } catch (IOException e) {
                        sendUiCode(MSG_ERROR_NET);
                    } catch (JSONException e) {
                        sendUiCode(MSG_PARSERING_ERROR);
                    } catch (Exception e) {
                        // Unlike the first-page branch, an unexpected exception here also reports
                        // a parse error so the footer progress bar shows a message.
                        e.printStackTrace();
                        sendUiCode(MSG_PARSERING_ERROR);
                    }

                    if (response != null && response.getCount() == defaultPageSize) {
                        hasMore = true;
                    } else if (response != null && response.getCount() > 0) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                    // With a null response nothing more is posted, and the progress bar is left to
                    // the error code already sent.
                    if (response != null) {
                        Message ringMsg = uiHandler.obtainMessage(
                                MSG_RESPONSE_NEXTPAGE_RINGTHE, response.getList());
                        postUiMessage(ringMsg);
                    }
                    break;
                case statistics:
                    new RingtoneApi().sendStatistics(getActivity(), 8, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removing any queued copy first keeps at most one pending message per code. A burst of
     * playback callbacks collapses into one `syn` resync.
     */
    private void sendUiCode(int code) {
        uiHandler.removeMessages(code);
        uiHandler.sendEmptyMessage(code);
    }

    private void postUiMessage(Message msg) {
        uiHandler.removeMessages(msg.what);
        uiHandler.sendMessage(msg);
    }

    /**
     * Also reached through `loadData`. It only queues the request, and the result arrives later on
     * `uiHandler`.
     */
    public void requestFirstPage() {
        requestHandler.sendEmptyMessage(MSG_REQUEST_RINGTHE_FIRST_PAGE);
    }

    /**
     * The no-argument `Handler` binds to the looper of the thread that constructs the fragment, so
     * these cases run there.
     */
    private final Handler uiHandler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESPONSE_FIRSTPAGE_RINGTHE:
                    // An empty or null first page leaves existing rows untouched. Only a non-empty
                    // page replaces the adapter's contents.
                    List<PackRingtone> ringtoneList = (List<PackRingtone>) msg.obj;
                    if (ringtoneList != null && ringtoneList.size() > 0) {
                        adapter.clearRingtones();
                        adapter.addRingtones(ringtoneList);
                        adapter.notifyDataSetChanged();
                        pullListView.setSelection(0);
                    }
                    if (adapter.getCount() <= 0) {
                        showEmpty();
                    } else {
                        showList();
                    }
                    pullListView.setProggressBarVisible(false);
                    break;
                case MSG_RESPONSE_NEXTPAGE_RINGTHE:
                    List<PackRingtone> ringtoneNextList = (List<PackRingtone>) msg.obj;
                    if (ringtoneNextList != null && ringtoneNextList.size() > 0) {
                        adapter.addRingtones(ringtoneNextList);
                        adapter.notifyDataSetChanged();
                    }
                    pullListView.setProggressBarVisible(false);
                    // When the list holds 5 rows or fewer after appending, it jumps back to the
                    // top.
                    if (adapter.getCount() <= defaultPageSize) {
                        pullListView.setSelection(0);
                    }
                    // The empty view appears only when the header view carries no tag and the
                    // adapter has no rows. Otherwise the list is shown.
                    if (slideHeaderView.getTag() == null && adapter.getCount() <= 0) {
                        showEmpty();
                    } else {
                        showList();
                    }
                    break;
                case MSG_LOAD_ERROR:
                    // These texts are shown in the list's footer progress area in place of the
                    // spinner.
                    pullListView.setProggressBarVisible("网络加载失败");
                    break;
                case MSG_ERROR_NET:
                    pullListView.setProggressBarVisible("网络异常");
                    break;
                case MSG_PARSERING_ERROR:
                    pullListView.setProggressBarVisible("数据解析异常");
                    break;
                case MSG_NO_MORE:
                    pullListView.setProggressBarVisible("暂无更多");
                    break;
                case MSG_RESPONSE_EMPTY:
                    if (slideHeaderView.getTag() == null && adapter.getCount() <= 0) {
                        showEmpty();
                    } else {
                        showList();
                    }
                    break;
                // Sent by `PlaybackListener` through `sendUiCode`, so play-state updates are
                // applied on this handler's thread.
                case KGPackTopicFragment.syn:
                    syncPlayingState();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Added to `RingtonePlaybackProxy` in `onActivityCreated` and removed in `onDestroyView`.
     */
    PlaybackListener playbackListener = new PlaybackListener();

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private int lastPosition = -2;

    /**
     * Every callback only logs and posts `syn`, so the adapter is never touched from the thread
     * that delivers the callback.
     */
    private class PlaybackListener extends IPlaybackCallback.PlaybackCallbackStub {

        @Override
        public void onBufferingUpdate(int percent) throws RemoteException {
            Logger.debug("kgringPalyer", "onBufferingUpdate(int percent),percent:" + percent);
            sendUiCode(KGPackTopicFragment.syn);
        }

        @Override
        public void onPrepared() throws RemoteException {
            Logger.debug("kgringPalyer", "onPrepared()");
            sendUiCode(KGPackTopicFragment.syn);
        }

        @Override
        public void onCompletion() throws RemoteException {
            Logger.debug("kgringPalyer", "onCompletion()");
            sendUiCode(KGPackTopicFragment.syn);
        }

        @Override
        public void onError(int what, int extra) throws RemoteException {
            Logger.debug("kgringPalyer", "onError(int what, int extra)");
            sendUiCode(KGPackTopicFragment.syn);
        }

    }

    /**
     * Reuses the existing `Date` when there is one and updates it in place. The first call creates
     * it.
     */
    private Date refreshDate() {
        long timestamp = RingtonePrefs.getRecommendDate(activity);
        if (lastUpdateDate == null) {
            lastUpdateDate = new Date(timestamp);
        } else {
            lastUpdateDate.setTime(timestamp);
        }
        return lastUpdateDate;
    }

    /**
     * 重新加载
     */
    private final View.OnClickListener noInternetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!AccountManager.isOnline()) {
                FileUtil.showOfflineTip(getActivity());

            } else {
                requestHandler.sendEmptyMessage(statistics);
                showLoading();
                requestHandler.sendEmptyMessage(MSG_REQUEST_RINGTHE_FIRST_PAGE);
            }
        }
    };
    private final View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    // ---------------------------------------------------其他功能部分

    /**
     * 滚动时切换标题栏背景
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // Forwards to the pull list, which keeps its own scroll handling working while this
        // listener also drives the title bar.
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            pullListView.onScrollStateChanged(view, scrollState);
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            pullListView.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
            // Takes the first visible child after the header views. When it is scrolled out of
            // view it is null and the title bar is left as it is.
            int floaterViewBarPosition = pullListView.getHeaderViewsCount();
            View commonNetBar = view.getChildAt(floaterViewBarPosition);
            if (commonNetBar != null) {
                int top = commonNetBar.getTop();
                // For example, with a 48px title bar and a 40px bottom bar the threshold is 88. A
                // top of 60 gives the skinned background with the title visible. A top of 100
                // while row 0 is first visible gives the translucent bar with the title hidden. A
                // top of exactly 88 changes nothing.
                if (top < (titleBarHeight + slideHeaderBottomHeight)) {
                    getTitleDelegate().setBackground(SkinManager.getTitleBarBackground(getActivity()));
                    getTitleDelegate().setTitleVisible(true);
                } else if (top > (titleBarHeight + slideHeaderBottomHeight)
                        && firstVisibleItem == 0) {
                    getTitleDelegate().setBackgroundResource(R.drawable.common_title_bar_translucent_bg);
                    getTitleDelegate().setTitleVisible(false);
                }
            }
        }
    };
    private final ImageLoader.ImageListener bannerLoadCallback = new ImageLoader.ImageListener() {

        // Only a non-null bitmap with a positive height enlarges the header to 224dp. A null
        // bitmap or a load error falls back to the placeholder drawable.
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            if (response.getBitmap() != null) {
                pullListView.setSlideHeaderBackground(response.getBitmap());
                if (response.getBitmap().getHeight() > 0) {
                    headerImage.setLayoutParams(new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ToastUtil.dip2px(activity, 224.0F)));
                }
            } else {
                pullListView.setSlideHeaderBackground(R.drawable.ring_load_banner2);
            }
        }

        public void onErrorResponse(VolleyError error) {
            pullListView.setSlideHeaderBackground(R.drawable.ring_load_banner2);
        }

    };

    /**
     * Maps the proxy's status into the list's play-state values and applies it to every call, SMS
     * and alarm entry. The matching id gets the mapped state and all others get 0.
     */
    private void syncPlayingState() {
        List<PackRingtone> data = adapter.getRingtones();
        String ringPlayId = RingtonePlaybackProxy.getRingtoneId();
        int ringPlayStatus = RingtonePlaybackProxy.getPlayStatus();
        Logger.debug("kgringPalyer", "KGRingtonePlaybackServiceUtil.getRingtonePlayStatus()" +
                ringPlayStatus);
        // 播放服务状态转换为列表显示状态
        if (ringPlayStatus == 3) {
            ringPlayStatus = 1;
        } else if (ringPlayStatus == 8) {
            ringPlayStatus = 2;
        } else if (ringPlayStatus == 7) {
            ringPlayStatus = 5;
        }

        for (PackRingtone packRingtone : data) {
            // When no ringtone id is reported, no entry is changed, but the adapter is still
            // notified below.
            if (packRingtone != null && ringPlayId != null) {
                if (ringPlayId.equals(packRingtone.getCallRingtone().getId())) {
                    // If the matching entry is already 2 and the new state is also 2, the method
                    // returns at once. That skips the remaining entries and the adapter
                    // notification.
                    if (packRingtone.getCallRingtone().getPlayState() == 2
                            && ringPlayStatus == 2) {
                        return;
                    }
                    packRingtone.getCallRingtone().setPlayState(ringPlayStatus);
                } else {
                    packRingtone.getCallRingtone().setPlayState(0);
                }

                if (ringPlayId.equals(packRingtone.getSmsRingtone().getId())) {
                    if (packRingtone.getSmsRingtone().getPlayState() == 2
                            && ringPlayStatus == 2) {
                        return;
                    }
                    packRingtone.getSmsRingtone().setPlayState(ringPlayStatus);
                } else {
                    packRingtone.getSmsRingtone().setPlayState(0);
                }

                if (ringPlayId.equals(packRingtone.getAlarmRingtone().getId())) {
                    if (packRingtone.getAlarmRingtone().getPlayState() == 2
                            && ringPlayStatus == 2) {
                        return;
                    }
                    packRingtone.getAlarmRingtone().setPlayState(ringPlayStatus);
                } else {
                    packRingtone.getAlarmRingtone().setPlayState(0);
                }
            }
        }
        // Notifies only when there are rows, after all entries have been updated.
        if (adapter != null && adapter.getCount() > 0) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onPageLoad(int pageSize, int pageIndex) {

        pullListView.setProggressBarVisible(true);
        int nRecCount = adapter.getCount();
        totalPages = nRecCount / pageSize + 1;
        pullListView.setPageIndex(pageIndex);
        requestHandler.sendEmptyMessage(MSG_REQUEST_RINGTHE_NEXTPAGE);

    }
    @Override
    public boolean canLoadMore() {
        // More pages are allowed only when the row count is a multiple of 5 and the last page was
        // not short. For example, 10 rows gives true and 12 gives false. A null adapter also
        // returns true.
        if (adapter != null) {
            int nRem = adapter.getCount() % defaultPageSize;
            if (nRem != 0 || !hasMore) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void initTitleBar() {
        enableTitleDelegate();
        initDelegates();
        getTitleDelegate().setBackVisible(false);
        getTitleDelegate().setTitle(topicName);
        getTitleDelegate().setBackgroundResource(R.drawable.common_title_bar_translucent_bg);
        getTitleDelegate().setTitleVisible(false);

    }

    /**
     * Always reports false.
     */
    public boolean hasPlayingBar() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback is paused only when the screen is still on, which separates leaving the
        // fragment from the screen turning off.
        PowerManager pm = (PowerManager) this.getActivity().getSystemService(
                Context.POWER_SERVICE);
        screenOn = pm.isScreenOn();
        if (screenOn) {
            RingtonePlaybackProxy.pause();
        }
    }

    @Override
    public void onResume() {
       super.onResume();
        // Searches the call, SMS and alarm entries of each pack for the proxy's current id, and
        // the first match ends the search.
        if (screenOn) {
            if (RingtonePlaybackProxy.getRingtoneId()!= null) {
                String currentRingId = RingtonePlaybackProxy.getRingtoneId();
                List<PackRingtone> data = adapter.getRingtones();
                Ringtone currentRing = null;
                for (PackRingtone packRingtone : data) {
                    if (currentRingId
                            .equals(packRingtone.getCallRingtone().getId())) {
                        currentRing = packRingtone.getCallRingtone();
                        break;
                    }
                    if (currentRingId.equals(packRingtone.getSmsRingtone()
                            .getId())) {
                        currentRing = packRingtone.getSmsRingtone();
                        break;
                    }
                    if (currentRingId.equals(packRingtone.getAlarmRingtone()
                            .getId())) {
                        currentRing = packRingtone.getAlarmRingtone();
                        break;
                    }
                }
                // When the proxy still holds this ringtone's source, all states are reset and the
                // match is marked 6. Otherwise only the match is set back to 0.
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
            screenOn = true;
        }
    }

    @Override
    public void onDestroyView() {
        // Restores the title bar background to full opacity before the view goes away.
        if (titleBarLayout != null) {
            titleBarLayout.getBackground().setAlpha(255);
        }
        RingtonePlaybackProxy.release();
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }

        // Pending requests and results are dropped before the adapter and image loader are
        // released, so no queued message reaches released objects.
        requestHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        imageCache.stop();
        imageCache.release();
        RingtonePlaybackProxy.removePlayStateListener(playbackListener);
        adapter.release();
        super.onDestroyView();
    }

}
