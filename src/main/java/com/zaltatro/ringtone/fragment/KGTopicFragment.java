/*
 * Shows the ringtones of one topic in a paged pull list under a banner header, fetching pages off
 * the UI thread and rendering them through a second handler. onActivityCreated reads the topic
 * arguments, builds the adapter and a DataLoadHandler on a worker looper, then posts
 * PULL_DOWN_MSG. The worker fetches a page through RingtoneApi and posts either the rows or an
 * error code to messageHandler, which fills the adapter and switches between loading, list and
 * empty views. Later pages are driven by the list's onPageLoad and canLoadMore callbacks, which
 * share pageIndex, pageSize and hasMore with the worker. Playback callbacks collapse into message
 * 530, which reconciles each row's play state with the playback proxy.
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
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.service.playback.IPlaybackCallback.PlaybackCallbackStub;
import com.zaltatro.common.skin.SkinManager;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.volley.VolleyError;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.ringtone.adapter.RingtoneRbtAdapter;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.delegate.DelegateFragment;
import com.zaltatro.ringtone.entity.RingtoneListResponse;
import com.zaltatro.ringtone.recevier.HomeKeyEventBroadCastReceiver;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.RingPullListView;

import java.io.IOException;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * 显示专题下的铃声列表
 */
public class KGTopicFragment extends DelegateFragment implements RingPullListView.OnPageLoadListener {

    /**
     * Pixel height read in setupListView; added to titleBarHeight to form the scroll threshold at
     * which the title bar changes style.
     */
    private int slideHeaderBottomHeight;

    LinearLayout titleAlphaLayout;
    RelativeLayout titleBar;

    /**
     * Bound to getWorkerLooper(), so the blocking requests in DataLoadHandler never run on the UI
     * thread; it is null until onActivityCreated.
     */
    DataLoadHandler loadHandler;
    /**
     * PULL_DOWN_MSG reloads from page 1, while PULL_UP_MSG fetches whatever page onPageLoad last
     * stored in pageIndex.
     */
    private static final int PULL_DOWN_MSG = 257;
    private static final int PULL_UP_MSG = 258;
    private RingPullListView listView;
    private LinearLayout noInternetView;
    private View loadingBar;
    private RingtoneRbtAdapter adapter;
    private int topicId;
    private String topicName;
    private boolean fromPush;
    private RelativeLayout headerView;
    private ImageView headerImage;
    private ImageLoader imageCache;
    private String bannerUrl;

    private FragmentActivity activity;

    private int titleBarHeight;

    /**
     * Written by onPageLoad on the UI thread and read by the worker handler when it builds the
     * request.
     */
    private int pageIndex = 1;// 当前页索引
    private int pageSize = 20;// 页行数
    /**
     * Set by the worker after each fetch; canLoadMore allows paging only while this is true and
     * the row count is a whole number of pages.
     */
    private boolean hasMore = true;
    HomeKeyEventBroadCastReceiver homeKeyReceiver = null;
    /**
     * Captured in onPause; when it is false, the next onResume skips row reconciliation once and
     * sets it back to true.
     */
    private boolean screenOn = true;

    private View.OnClickListener emptyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ring_activity_kgtopic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (RingPullListView) findView(R.id.ring_pull_list);
        // Inflated without a parent and attached as the list's slide header in setupListView; a
        // non-null tag on it keeps messageHandler from showing the empty view.
        headerView = (RelativeLayout) getInflater().inflate(R.layout.ring_activity_kgtopic_header, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept in a field because DataLoadHandler reads it from the worker thread.
        activity = getActivity();
        imageCache = new ImageLoader(activity, "ring_img_cache");
        Bundle args = getArguments();
        // The arguments bundle is required here; a missing topicid reads as 0.
        topicId = args.getInt("topicid");
        topicName = args.getString("name");
        String BannerInTitle = args.getString("BannerInTitle");

        fromPush = args.getBoolean("isFromPush", false);
        bannerUrl = args.getString("bannerUrl");

        // Starts the title bar translucent with its title hidden; scrollListener later switches it
        // once the list scrolls.
        setupTitleBar();

        adapter = new RingtoneRbtAdapter(activity, BannerInTitle, this, topicId);
        // The adapter posts into the same messageHandler queue that renders fetched pages.
        adapter.setHandler(messageHandler);
        adapter.setListView(listView);
        listView.setDividerHeight(0);

        // The adapter, header and loadHandler must all exist before initViews and loadFirstPage,
        // which use them.
        loadHandler = new DataLoadHandler(getWorkerLooper());
        homeKeyReceiver = new HomeKeyEventBroadCastReceiver();
        // Unregistered in onDestroyView, which also unregisters networkReceiver.
        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        initViews();
        showLoading();
        loadFirstPage();
    }

    /**
     * Runs one blocking request per message on the worker looper and hands the outcome back to
     * messageHandler, either as the ringtone list or as an error code.
     */
    public class DataLoadHandler extends Handler {

        public DataLoadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Read again for every message, so each fetch uses the current carrier channel.
            String phoneType = CarrierUtil.getCarrierChannel(activity);

            // Reset before every message; case 531 leaves it at true.
            hasMore = true;
            RingtoneListResponse ringResponse = null;

            switch (msg.what) {
                case PULL_DOWN_MSG:
                    // A pull down always restarts at the first page, whatever index onPageLoad
                    // stored earlier.
                    pageIndex = 1;
                    try {
                        // ConnectTimeoutException is an IOException subtype, so it must be caught
                        // first to get code 515 rather than 516; JSON failures give 517, and other
                        // exceptions are only printed, leaving ringResponse null.
                        ringResponse = new RingtoneApi().getCategoryRingtones(activity, phoneType, topicId, pageIndex,
                                pageSize, ToastUtil.getRequestHeaders(activity));
                    } catch (ConnectTimeoutException e) {
                        sendEmptyUniqueMessage(515);
                    } catch (IOException e) {
                        sendEmptyUniqueMessage(516);
                    } catch (JSONException e) {
                        sendEmptyUniqueMessage(517);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A full page means more may follow: with pageSize 20, a count of 20 keeps
                    // hasMore true, a count of 7 makes it false, and a null response or a count of
                    // 0 leaves it true.
                    if (ringResponse != null && ringResponse.getCount() == pageSize) {
                        hasMore = true;
                    } else if (ringResponse != null && ringResponse.getCount() > 0) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }

                    if (ringResponse != null) {
                        // Only the first-page path waits here before handing rows to the UI
                        // thread; the page-up path posts straight away.
                        waitForFragmentFirstStart();
                        Message ringMsg = messageHandler.obtainMessage(513, ringResponse.getRingtones());
                        // A still-pending 513 is dropped, so only the newest first page is
                        // rendered.
                        sendUniqueMessage(ringMsg);
                    } else {
                        // With no response, 521 only makes the UI choose between the empty and
                        // list views from what the adapter already holds.
                        sendEmptyUniqueMessage(521);
                    }
                    break;
                case PULL_UP_MSG:
                    // No reset here: the page requested is the one onPageLoad computed from the
                    // adapter size.
                    try {
                        ringResponse = new RingtoneApi().getCategoryRingtones(activity, phoneType, topicId, pageIndex,
                                pageSize, ToastUtil.getRequestHeaders(activity));
                    } catch (ConnectTimeoutException e) {
                        sendEmptyUniqueMessage(515);
                    } catch (IOException e) {
                        sendEmptyUniqueMessage(516);
                    } catch (JSONException e) {
                        sendEmptyUniqueMessage(517);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (ringResponse != null && ringResponse.getCount() == pageSize) {
                        hasMore = true;
                    } else if (ringResponse != null && ringResponse.getCount() > 0) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                    // A failed page-up sends nothing beyond the error code posted in the catch
                    // block.
                    if (ringResponse != null) {
                        Message message = messageHandler.obtainMessage(514, ringResponse.getRingtones());
                        sendUniqueMessage(message);
                    }
                    break;
                // Posted by the retry listener just before PULL_DOWN_MSG on the same looper, so
                // the statistics call finishes before the reload starts.
                case 531:
                    new RingtoneApi().sendStatistics(getActivity(), 8, 0);
                    break;
            }
        }
    }

    /**
     * Needs adapter, headerView and bannerUrl, so it may only run after onActivityCreated has set
     * them.
     */
    private void initViews() {
        noInternetView = (LinearLayout) findView(R.id.no_internet_id);
        noInternetView.setOnClickListener(retryClickListener);
        loadingBar = findView(R.id.loading_bar);

        titleAlphaLayout = (LinearLayout) findView(R.id.CommonTitleAphaLL);
        titleBar = (RelativeLayout) findView(R.id.common_title_bar);
        listView.setProggressBarVisible(true);
        listView.setOnPageLoadListener(this);
        // The list is given the same page size and index as the fragment so its onPageLoad
        // callback reports matching values.
        listView.setPageSize(pageSize);
        listView.setPageIndex(pageIndex);
        setupListView();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltatro.android.check_network_state");
        filter.addAction("com.zaltatro.android.ringtone.load_down");
        registerReceiver(networkReceiver, filter);

        // Paired with removePlayStateListener in onDestroyView.
        RingtonePlaybackProxy.addPlayStateListener(playbackCallback);

        headerImage = (ImageView) headerView.findViewById(R.id.listHeaderImg);
        // With a banner URL the image shows and loads asynchronously through bannerListener;
        // without one the header image is held at a fixed 45dp instead of the 224dp a loaded
        // banner gets.
        if (!TextUtils.isEmpty(bannerUrl)) {
            imageCache.loadImage(bannerUrl, bannerListener);
            headerImage.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ToastUtil.dip2px(activity, 45.0F));
            headerImage.setLayoutParams(lay);
        }
    }

    /**
     * A bitmap becomes the slide header background, and a non-zero height expands the header image
     * to 224dp; a null bitmap or an error falls back to the placeholder drawable set in
     * setupListView.
     */
    private ImageLoader.ImageListener bannerListener = new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            if (response.getBitmap() != null) {
                listView.setSlideHeaderBackground(response.getBitmap());
                if (response.getBitmap().getHeight() > 0) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ToastUtil.dip2px(activity, 224.0F));
                    headerImage.setLayoutParams(layoutParams);
                }
            } else {
                listView.setSlideHeaderBackground(R.drawable.ring_load_banner2);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            listView.setSlideHeaderBackground(R.drawable.ring_load_banner2);
        }
    };

    public void setupListView() {
        // These three dimensions are cached for scrollListener, which reads them on every scroll
        // event.
        titleBarHeight = getHostContext().getResources().getDimensionPixelSize(R.dimen.common_title_bar_height);
        playlistUpdateHeight = getHostContext().getResources().getDimensionPixelSize(R.dimen.playlist_update_layout_height);
        slideHeaderBottomHeight = getHostContext().getResources().getDimensionPixelSize(R.dimen.bills_detail_slideheader_bottombar_content_height);
        listView.setSlideHeaderBackground(R.drawable.ring_load_banner2);
        listView.setSlideHeaderView(headerView);
        listView.setDefaultSlideHeaderViewHeight(FileUtil.getSlideHeaderHeight());
        listView.setHeaderDividersEnabled(false);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
    }

    private int playlistUpdateHeight = 0;
    /**
     * Forwards every event to listView first so the list's own scroll handling keeps running, then
     * restyles the title bar from the position of the first row after the headers.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            listView.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            // getChildAt indexes visible children, so this child is the first row after the
            // headers only while the list is near the top.
            int floaterViewBarPosition = listView.getHeaderViewsCount();

            View commonNetBar = view.getChildAt(floaterViewBarPosition);
            if (commonNetBar != null) {
                int top = commonNetBar.getTop();
                // If the two heights were 48 and 40 px, a row top of 60 gives the opaque skin
                // colour and a visible title, a top of 120 with item 0 first restores the
                // translucent bar, and a top of exactly 88 changes nothing.
                if (top < (titleBarHeight + slideHeaderBottomHeight)) {
                    getTitleDelegate().setBackgroundColor(SkinManager.getTitleBarColor(getActivity()));
                    getTitleDelegate().setTitleVisible(true);
                } else if (top > (titleBarHeight + slideHeaderBottomHeight) && firstVisibleItem == 0) {
                    getTitleDelegate().setBackgroundResource(R.drawable.common_title_bar_translucent_bg);
                    getTitleDelegate().setTitleVisible(false);
                }
            }
        }
    };

    /**
     * Only posts to the worker; callers show the loading view themselves.
     */
    public void loadFirstPage() {
        loadHandler.sendEmptyMessage(PULL_DOWN_MSG);
    }

    /**
     * Runs on the UI thread via message 530; rows whose id differs from the playing id get state
     * 0, and the matching row takes the proxy status.
     */
    private void updatePlayStatus() {
        List<Ringtone> data = adapter.getRingtones();
        String ringPlayId = RingtonePlaybackProxy.getRingtoneId();
        int ringPlayStatus = RingtonePlaybackProxy.getPlayStatus();

        Logger.debug("kgringPalyer", "KGRingtonePlaybackServiceUtil.getRingtonePlayStatus()" + ringPlayStatus);
        // Proxy statuses 3 and 8 are folded into 1 and 2 so rows only ever hold the values
        // compared below; for example, status 8 against a row already at 2 skips that row.
        if (ringPlayStatus == 3) {
            ringPlayStatus = 1;
        }
        if (ringPlayStatus == 8) {
            ringPlayStatus = 2;
        }
        for (Ringtone ringtone : data) {
            if (ringPlayId == null || ringtone == null || !ringPlayId.equals(ringtone.getId())) {
                ringtone.setPlayState(0);
            } else if ((ringtone.getPlayState() == 2 && ringPlayStatus == 2)
                    || (ringtone.getPlayState() == 1 && ringPlayStatus == 1)
                    || (ringtone.getPlayState() == 6 && ringPlayStatus == 6)) {
                // 状态未变化，无需刷新
                continue;
            } else {
                ringtone.setPlayState(ringPlayStatus);
            }
        }
        if (adapter != null && adapter.getCount() > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Created with no looper, so it binds to the thread that constructs the fragment and all view
     * updates happen there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            List<Ringtone> ringtoneList;

            switch (msg.what) {
                case 513:
                    ringtoneList = (List<Ringtone>) msg.obj;
                    if (ringtoneList != null && ringtoneList.size() > 0) {
                        // Contents are replaced only when the new list is non-empty; an empty
                        // first page keeps the rows already shown.
                        adapter.clearRingtones();
                        adapter.addRingtones(ringtoneList);
                        adapter.notifyDataSetChanged();
                        listView.setSelection(0);
                    }
                    if (adapter.getCount() <= 0 && headerView.getTag() == null) {
                        showEmpty();
                    } else {
                        showList();
                    }
                    listView.setProggressBarVisible(false);
                    break;
                case 514:
                    ringtoneList = (List<Ringtone>) msg.obj;

                    if (ringtoneList != null && ringtoneList.size() > 0) {
                        adapter.addRingtones(ringtoneList);
                    }
                    listView.setProggressBarVisible(false);

                    // Jumps to the top while the adapter holds at most one page, e.g. 20 or fewer
                    // rows with pageSize 20.
                    if (adapter.getCount() <= pageSize) {
                        listView.setSelection(0);
                    }

                    adapter.notifyDataSetChanged();

                    if (adapter.getCount() <= 0 && headerView.getTag() == null) {
                        showEmpty();
                    } else {
                        showList();
                    }

                    listView.setProggressBarVisible(false);
                    break;
                case 515:
                    // Errors 515 to 518 keep the rows on screen and put a message in place of the
                    // list's progress bar.
                    listView.setProggressBarVisible("\u7f51\u7edc\u52a0\u8f7d\u5931\u8d25");
                    break;
                case 516:
                    listView.setProggressBarVisible("\u7a0b\u5e8f\u5f02\u5e38");
                    break;
                case 517:
                    listView.setProggressBarVisible("\u6570\u636e\u89e3\u6790\u5f02\u5e38");
                    break;
                case 518:
                    listView.setProggressBarVisible("\u6682\u65e0\u66f4\u591a");
                    break;
                case 521:
                    if (adapter.getCount() <= 0 && headerView.getTag() == null) {
                        showEmpty();
                    } else {
                        showList();
                    }
                    break;
                // Posted by PlaybackCallback and by the adapter's shared queue to resync row
                // states.
                case 530:
                    updatePlayStatus();
                    break;
            }
        }
    };

    /**
     * Drops a pending message with the same code before posting, so a burst of identical events,
     * such as buffering updates, collapses into one.
     */
    private void sendEmptyUniqueMessage(int msgid) {
        messageHandler.removeMessages(msgid);
        messageHandler.sendEmptyMessage(msgid);
    }

    private void sendUniqueMessage(Message msg) {
        messageHandler.removeMessages(msg.what);
        messageHandler.sendMessage(msg);
    }

    /**
     * Loading, list and empty are exclusive states: each of these three methods makes exactly one
     * of the views visible.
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
    }

    @Override
    public void onPageLoad(int pageSize, int pageIndex) {
        listView.setProggressBarVisible(true);
        int nRecCount = adapter.getCount();
        this.pageIndex = nRecCount / pageSize + 1;
        listView.setPageIndex(this.pageIndex);
        loadHandler.sendEmptyMessage(PULL_UP_MSG);
    }

    @Override
    public boolean canLoadMore() {
        // Paging continues only on a whole number of pages: 40 rows gives remainder 0 and defers
        // to hasMore, while 45 rows stops it.
        int nRem = adapter.getCount() % pageSize;

        if (nRem == 0 && hasMore) {
            return true;
        } else {
            return false;
        }
    }

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Offline shows a tip and changes nothing; online, the statistics message, the loading
            // view and a fresh first-page fetch follow in that order.
            if (!AccountManager.isOnline()) {
                FileUtil.showOfflineTip(getActivity());
            } else {
                loadHandler.sendEmptyMessage(531);
                showLoading();
                loadHandler.sendEmptyMessage(PULL_DOWN_MSG);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = super.onKeyDown(keyCode, event);
        return b;
    }

    PlaybackCallback playbackCallback = new PlaybackCallback();

    /**
     * Every callback only posts message 530 through sendEmptyUniqueMessage, so row states change
     * on messageHandler's thread and repeated callbacks coalesce.
     */
    private class PlaybackCallback extends PlaybackCallbackStub {

        @Override
        public void onBufferingUpdate(int percent) throws RemoteException {
            Logger.debug("kgringPalyer", "onBufferingUpdate(int percent),percent:" + percent);
            sendEmptyUniqueMessage(530);
        }

        @Override
        public void onPrepared() throws RemoteException {
            Logger.debug("kgringPalyer", "onPrepared()");
            sendEmptyUniqueMessage(530);
        }

        @Override
        public void onCompletion() throws RemoteException {
            Logger.debug("kgringPalyer", "onCompletion()");
            sendEmptyUniqueMessage(530);
        }

        @Override
        public void onError(int what, int extra) throws RemoteException {
            Logger.debug("kgringPalyer", "onError(int what, int extra)");
            sendEmptyUniqueMessage(530);
        }
    }

    //网络广播
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    @Override
    public void onDestroyView() {
        // Restores the title bar background to fully opaque (alpha 255) when the view goes away.
        if (titleBar != null) {
            titleBar.getBackground().setAlpha(255);
        }
        // Playback is stopped on a separate thread so the call does not run on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RingtonePlaybackProxy.stop();
            }
        }).start();
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        // Clearing both queues keeps queued fetches and UI updates from running after the adapter
        // and image loader are released below; a request already in progress on the worker is not
        // interrupted.
        loadHandler.removeCallbacksAndMessages(null);
        messageHandler.removeCallbacksAndMessages(null);
        imageCache.stop();
        imageCache.release();
        RingtonePlaybackProxy.removePlayStateListener(playbackCallback);
        adapter.release();
        super.onDestroyView();
    }

    private void setupTitleBar() {
        // The title delegate is enabled and initialised before any getTitleDelegate call uses it.
        enableTitleDelegate();
        initDelegates();
        getTitleDelegate().setMenuVisible(false);
        getTitleDelegate().setTitle(topicName);
        getTitleDelegate().setBackgroundResource(R.drawable.common_title_bar_translucent_bg);
        getTitleDelegate().setTitleVisible(false);
    }

    public boolean hasPlayingBar() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused only when the pause happens with the screen on; the flag recorded
        // here decides whether onResume reconciles rows.
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        screenOn = pm.isScreenOn();
        if (screenOn)
            RingtonePlaybackProxy.pause();
    }

    private int pendingState = -2;// 初始状态

    /**
     * Finds the row whose id matches the playing ringtone; if the proxy reports that row as its
     * data source, all rows are reset and it gets state 6, otherwise that row drops to 0.
     * isSameDataSource receives null when no row matches.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (screenOn) {
            if (RingtonePlaybackProxy.getRingtoneId() != null) {
                String currentRingId = RingtonePlaybackProxy.getRingtoneId();
                List<Ringtone> data = adapter.getRingtones();
                Ringtone currentRing = null;
                for (Ringtone ringtone : data) {
                    if (currentRingId.equals(ringtone.getId())) {
                        currentRing = ringtone;
                        break;
                    }
                }
                if (RingtonePlaybackProxy.isSameDataSource(currentRing)) {
                    adapter.resetStates();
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
}
