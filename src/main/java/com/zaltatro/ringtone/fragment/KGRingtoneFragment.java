/*
 * Shows a fixed grid of eight ringtone categories from RingtoneApi, with loading, no-network and
 * empty states. Loading starts in onCreateView: initViews sizes the cells from the screen width
 * and queues MSG_LOAD_DATA. handleWorkerMessage then fetches the list, sorts it by chart code and
 * posts it as MSG_SHOW_DATA, and handleUiMessage binds each category to a slot. A broadcast
 * receiver, registered in onCreateView and unregistered in onDestroyView, retries the load when
 * connectivity returns or a refresh broadcast arrives. Tapping a slot opens a ringtone list
 * through KGRingtoneMainFragment.instance after a login check, and the static imageLoader is
 * created in onActivityCreated, paused and resumed by the scroll listener, and stopped in
 * onDestroyView.
 */
package com.zaltatro.ringtone.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.account.AccountManager;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.service.statistics.StatisticsManager;
import com.zaltatro.common.statistics.trace.StatisticsKeys;
import com.zaltatro.common.statistics.trace.task.StatisticsEvent;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.ringtone.app.RingtoneImageUtil;
import com.zaltatro.ringtone.entity.CategoryBean;
import com.zaltatro.ringtone.entity.CategoryList;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.BaseWorkerFragment;

import java.util.List;

/**
 * Acts as the click handler for its own category images, but bindClickListeners attaches it only
 * after a successful render, so taps before data arrives do nothing.
 */
public class KGRingtoneFragment extends BaseWorkerFragment implements OnClickListener {
    /**
     * Static, so one loader is shared by every instance of this fragment; each onActivityCreated
     * replaces it, and onDestroyView stops and releases whichever loader the field holds at that
     * moment.
     */
    public static ImageLoader imageLoader;
    public static final String ringtoneCacheDir = Constants.RINGTONE_CACHE_DIR;
    public static final String className = (KGRingtoneFragment.class).getName();

    /**
     * Action registered with the receiver in onCreateView; receiving it only switches to the grid
     * view, without reloading. It is a mutable static, so onReceive compares against its current
     * value rather than the value that was registered.
     */
    public static String actionKey = "action";
    private LinearLayout mainLayout, noInternetLayout;
    private ScrollView classifyScrollView;
    private RelativeLayout networkStateLayer;
    private View headView;

    private ImageView classifyImgOne, classifyImgTwo, classifyImgThree, classifyImgFour, classifyImgFive,
            classifyImgSix, classifyImgService, classifyImgEight;

    private ImageView classifyShadowOne, classifyShadowTwo, classifyShadowThree, classifyShadowFour,
            classifyShadowFive, classifyShadowSix, classifyShadowService, classifyShadowEight;

    private TextView classifyTextOne, classifyTextTwo, classifyTextThree, classifyTextFour, classifyTextFive,
            classifyTextSix, classifyTextService, classifyTextEight;

    /**
     * Last response from handleWorkerMessage, sorted in place; onClick reads it with the same
     * slot-to-index mapping that handleUiMessage uses to fill the grid.
     */
    private CategoryList classifyResponse;

    /**
     * Stays true until a response with exactly eight categories is rendered; while it is true, a
     * regained connection triggers a new load.
     */
    private boolean needsReload = true;
    private int screenWidth, screenHeight;
    /**
     * Cell sizes in pixels, derived by computeGridSizes from screenWidth; they size both the views
     * and the image request strings.
     */
    private int narrowCellWidth;
    private int largeCellSize;
    private int wideCellWidth;
    private int cellHeight;
    private int horizontalPadding;
    private int gridSpacing;
    private FragmentActivity activity;

    public static KGRingtoneFragment newInstance(int index) {
        KGRingtoneFragment f = new KGRingtoneFragment();
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root layout parameters from container are not
        // applied to the returned view.
        View view = inflater.inflate(R.layout.ring_activity_color_ringtone, null);
        // activity must be set before initViews, because readScreenMetrics and computeGridSizes
        // read this field.
        activity = getActivity();
        initViews(view);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(actionKey);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.zaltatro.android.refresh_ringtone_category_page");
        // Registered against the activity for the lifetime of this view; onDestroyView unregisters
        // it, so each onCreateView must be matched by exactly one onDestroyView.
        activity.registerReceiver(networkReceiver, intentFilter);

        // Sets the network banner at once instead of waiting for the first connectivity broadcast;
        // the returned flag is not needed here.
        checkNetworkAndUpdate(activity);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader is created here, after onCreateView has already queued MSG_LOAD_DATA;
        // handleUiMessage depends on it being present when MSG_SHOW_DATA arrives.
        initImageLoader(activity);
    }

    public void initImageLoader(FragmentActivity mActivity) {
        imageLoader = new ImageLoader(mActivity, "ring_img_cache");
    }

    private void initViews(View view) {
        // Order matters: the screen width must be read before computeGridSizes, and the sizes must
        // exist before applyItemLayoutParams uses them.
        readScreenMetrics();
        computeGridSizes();

        mainLayout = (LinearLayout) view.findViewById(R.id.main_linearlayout);
        networkStateLayer = (RelativeLayout) view.findViewById(R.id.ringtone_layer_network_state);
        noInternetLayout = (LinearLayout) view.findViewById(R.id.no_internet_id);
        headView = view.findViewById(R.id.color_head_gridview);

        // Tapping the no-internet view runs loginClickListener, which retries the load only for a
        // signed-in user.
        noInternetLayout.setOnClickListener(loginClickListener);
        classifyScrollView = (ScrollView) view.findViewById(R.id.color_ringtone_classify_gridView);
        // Scrollbars are overlaid at the outer edge, so they take no padding away from the grid
        // width that the cell sizes were computed for.
        classifyScrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Touches on the scroll view drive the pause and resume of image loading while the grid
        // scrolls.
        classifyScrollView.setOnTouchListener(scrollTouchListener);
        mapViewRefs(view);
        applyItemLayoutParams();

        // The placeholder stays up until the first MSG_SHOW_DATA chooses between the grid, the
        // no-internet view and the empty state.
        showHeadPlaceholder();
        sendWorkerEmpty(MSG_LOAD_DATA);
    }

    /**
     * Fits three columns between two outer paddings of 11dp and two gaps of 8dp. Example: with
     * screenWidth 1080 and dip2px giving 33 and 24, narrowCellWidth = (1080 - 66 - 48) / 3 = 322,
     * so cellHeight is 322. largeCellSize = 2 * 322 + 24 = 668 covers two columns plus the gap
     * between them, and wideCellWidth = 1080 - 66 = 1014 covers the full row. Integer division
     * drops any remainder pixel.
     */
    public void computeGridSizes() {
        horizontalPadding = ToastUtil.dip2px(activity, 11);
        gridSpacing = ToastUtil.dip2px(activity, 8);
        narrowCellWidth = (screenWidth - 2 * horizontalPadding - 2 * gridSpacing) / 3;
        cellHeight = narrowCellWidth;
        largeCellSize = narrowCellWidth * 2 + gridSpacing;
        wideCellWidth = screenWidth - 2 * horizontalPadding;
    }

    /**
     * Binds the image, shadow and text view of each of the eight slots; the slot names here must
     * line up with the list indices used in handleUiMessage and onClick.
     */
    private void mapViewRefs(View view) {
        classifyImgOne = (ImageView) view.findViewById(R.id.color_classify_iv_one);
        classifyImgTwo = (ImageView) view.findViewById(R.id.color_classify_iv_two);
        classifyImgThree = (ImageView) view.findViewById(R.id.color_classify_iv_three);
        classifyImgFour = (ImageView) view.findViewById(R.id.color_classify_iv_four);
        classifyImgFive = (ImageView) view.findViewById(R.id.color_classify_iv_five);
        classifyImgSix = (ImageView) view.findViewById(R.id.color_classify_iv_six);
        classifyImgService = (ImageView) view.findViewById(R.id.color_classify_iv_service);
        classifyImgEight = (ImageView) view.findViewById(R.id.color_classify_iv_eight);

        classifyShadowOne = (ImageView) view.findViewById(R.id.color_classify_iv_one_shadow);
        classifyShadowTwo = (ImageView) view.findViewById(R.id.color_classify_iv_two_shadow);
        classifyShadowThree = (ImageView) view.findViewById(R.id.color_classify_iv_three_shadow);
        classifyShadowFour = (ImageView) view.findViewById(R.id.color_classify_iv_four_shadow);
        classifyShadowFive = (ImageView) view.findViewById(R.id.color_classify_iv_five_shadow);
        classifyShadowSix = (ImageView) view.findViewById(R.id.color_classify_iv_six_shadow);
        classifyShadowService = (ImageView) view.findViewById(R.id.color_classify_iv_service_shadow);
        classifyShadowEight = (ImageView) view.findViewById(R.id.color_classify_iv_eight_shadow);

        classifyTextOne = (TextView) view.findViewById(R.id.color_classify_tv_one);
        classifyTextTwo = (TextView) view.findViewById(R.id.color_classify_tv_two);
        classifyTextThree = (TextView) view.findViewById(R.id.color_classify_tv_three);
        classifyTextFour = (TextView) view.findViewById(R.id.color_classify_tv_four);
        classifyTextFive = (TextView) view.findViewById(R.id.color_classify_tv_five);
        classifyTextSix = (TextView) view.findViewById(R.id.color_classify_tv_six);
        classifyTextService = (TextView) view.findViewById(R.id.color_classify_tv_service);
        classifyTextEight = (TextView) view.findViewById(R.id.color_classify_tv_eight);
    }

    /**
     * Each image and its shadow share one LayoutParams object, so they always get the same size.
     * Slots one and two fill the row at wideCellWidth, slot three is a largeCellSize square, and
     * the other five are narrowCellWidth by cellHeight, all pinned to the top-left of their
     * FrameLayout.
     */
    public void applyItemLayoutParams() {
        FrameLayout.LayoutParams paramsimage_one = new FrameLayout.LayoutParams(wideCellWidth, cellHeight);
        paramsimage_one.gravity = Gravity.LEFT | Gravity.TOP;
        classifyImgOne.setLayoutParams(paramsimage_one);
        classifyShadowOne.setLayoutParams(paramsimage_one);

        FrameLayout.LayoutParams paramsimage_two = new FrameLayout.LayoutParams(wideCellWidth, cellHeight);
        paramsimage_two.gravity = Gravity.LEFT | Gravity.TOP;
        classifyImgTwo.setLayoutParams(paramsimage_two);
        classifyShadowTwo.setLayoutParams(paramsimage_two);

        FrameLayout.LayoutParams paramsimage_three = new FrameLayout.LayoutParams(largeCellSize, largeCellSize);
        paramsimage_three.gravity = Gravity.LEFT | Gravity.TOP;
        classifyImgThree.setLayoutParams(paramsimage_three);
        classifyShadowThree.setLayoutParams(paramsimage_three);

        FrameLayout.LayoutParams paramsimage_four = new FrameLayout.LayoutParams(narrowCellWidth, cellHeight);
        paramsimage_four.gravity = Gravity.LEFT | Gravity.TOP;
        classifyImgFour.setLayoutParams(paramsimage_four);
        classifyShadowFour.setLayoutParams(paramsimage_four);

        FrameLayout.LayoutParams paramsimage_five = new FrameLayout.LayoutParams(narrowCellWidth, cellHeight);
        paramsimage_five.gravity = Gravity.LEFT | Gravity.TOP;
        classifyImgFive.setLayoutParams(paramsimage_five);
        classifyShadowFive.setLayoutParams(paramsimage_five);

        FrameLayout.LayoutParams paramsimage_six = new FrameLayout.LayoutParams(narrowCellWidth, cellHeight);
        paramsimage_six.gravity = Gravity.LEFT | Gravity.TOP;
        classifyImgSix.setLayoutParams(paramsimage_six);
        classifyShadowSix.setLayoutParams(paramsimage_six);

        FrameLayout.LayoutParams paramsimage_service = new FrameLayout.LayoutParams(narrowCellWidth, cellHeight);
        paramsimage_service.gravity = Gravity.LEFT | Gravity.TOP;
        classifyImgService.setLayoutParams(paramsimage_service);
        classifyShadowService.setLayoutParams(paramsimage_service);

        FrameLayout.LayoutParams paramsimage_eight = new FrameLayout.LayoutParams(narrowCellWidth, cellHeight);
        paramsimage_eight.gravity = Gravity.LEFT | Gravity.TOP;
        classifyImgEight.setLayoutParams(paramsimage_eight);
        classifyShadowEight.setLayoutParams(paramsimage_eight);

    }

    /**
     * UI message posted by the refresh broadcast; it only shows the placeholder while
     * MSG_LOAD_DATA reloads the data.
     */
    private final int MSG_RELOAD_CATEGORY = 11;

    @Override
    protected void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        switch (msg.what) {
            case MSG_SHOW_DATA:
                // obj is null when getCategoryList returned null, and that case shows the
                // no-internet view.
                if (msg.obj == null || !(msg.obj instanceof CategoryList)) {
                    showNoInternet();
                    return;
                }

                CategoryList categoryList = (CategoryList) msg.obj;

                // A response that reports failure falls through to the else branch and also shows
                // the no-internet view.
                if (categoryList.isSuccess()) {
                    // Any list that is not exactly eight long hides the grid, placeholder and
                    // no-internet views, because the grid has one fixed slot per index 0 to 7.
                    // needsReload stays true, so a later connectivity change retries the load.
                    if (!categoryList.isSuccess() || categoryList.getList() == null
                            || categoryList.getList().size() != 8) {
                        hideAll();
                        break;
                    }

                    // Cleared before binding, so later connectivity broadcasts no longer reload
                    // this page.
                    needsReload = false;
                    ImageLoader.ImageListener listener1 = RingtoneImageUtil
                            .createImageListener(classifyImgOne, R.drawable.ring_load_banner,
                                    R.drawable.ring_load_banner);

                    // Appends the width and then the height digits straight onto the image URL;
                    // with wideCellWidth 1014 and cellHeight 322 the suffix is 1014322, so the
                    // request string differs for each cell size.
                    imageLoader.loadImage(categoryList.getList().get(0).getImageUrl()
                            + "" + wideCellWidth + "" + cellHeight, listener1);

                    classifyTextOne.setText(categoryList.getList().get(0)
                            .getName());

                    ImageLoader.ImageListener listener2 = RingtoneImageUtil
                            .createImageListener(classifyImgTwo, R.drawable.ring_load_banner,
                                    R.drawable.ring_load_banner);

                    // Slot two takes the last category, index 7, while slots three to eight take
                    // indices 1 to 6 in order; onClick repeats this exact mapping, so both places
                    // must change together.
                    imageLoader.loadImage(categoryList.getList().get(7).getImageUrl()
                            + "" + wideCellWidth + "" + cellHeight, listener2);

                    classifyTextTwo.setText(categoryList.getList().get(7)
                            .getName());

                    ImageLoader.ImageListener listener3 = RingtoneImageUtil
                            .createImageListener(classifyImgThree, R.drawable.ring_load_banner,
                                    R.drawable.ring_load_banner);
                    imageLoader.loadImage(categoryList.getList().get(1).getImageUrl()
                            + "" + largeCellSize + "" + largeCellSize, listener3);
                    classifyTextThree.setText(categoryList.getList().get(1)
                            .getName());

                    ImageLoader.ImageListener listener4 = RingtoneImageUtil
                            .createImageListener(classifyImgFour, R.drawable.ring_load_banner,
                                    R.drawable.ring_load_banner);
                    imageLoader.loadImage(categoryList.getList().get(2).getImageUrl()
                            + "" + narrowCellWidth + "" + cellHeight, listener4);
                    classifyTextFour.setText(categoryList.getList().get(2)
                            .getName());

                    ImageLoader.ImageListener listener5 = RingtoneImageUtil
                            .createImageListener(classifyImgFive, R.drawable.ring_load_banner,
                                    R.drawable.ring_load_banner);

                    imageLoader.loadImage(categoryList.getList().get(3).getImageUrl()
                            + "" + narrowCellWidth + "" + cellHeight, listener5);

                    classifyTextFive.setText(categoryList.getList().get(3)
                            .getName());

                    ImageLoader.ImageListener listener6 = RingtoneImageUtil
                            .createImageListener(classifyImgSix, R.drawable.ring_load_banner,
                                    R.drawable.ring_load_banner);

                    imageLoader.loadImage(categoryList.getList().get(4).getImageUrl()
                            + "" + narrowCellWidth + "" + cellHeight, listener6);

                    classifyTextSix.setText(categoryList.getList().get(4)
                            .getName());

                    ImageLoader.ImageListener listener7 = RingtoneImageUtil
                            .createImageListener(classifyImgService, R.drawable.ring_load_banner,
                                    R.drawable.ring_load_banner);

                    imageLoader.loadImage(categoryList.getList().get(5).getImageUrl()
                            + "" + narrowCellWidth + "" + cellHeight, listener7);

                    classifyTextService.setText(categoryList.getList()
                            .get(5).getName());

                    ImageLoader.ImageListener listener8 = RingtoneImageUtil
                            .createImageListener(classifyImgEight, R.drawable.ring_load_banner,
                                    R.drawable.ring_load_banner);

                    imageLoader.loadImage(categoryList.getList().get(6).getImageUrl()
                            + "" + narrowCellWidth + "" + cellHeight, listener8);

                    classifyTextEight.setText(categoryList.getList().get(6)
                            .getName());
                    // Click handlers are attached only now, once every slot has a category behind
                    // it.
                    bindClickListeners();
                    // Reveals the grid and scrolls it back to the top.
                    showContent();
                } else {
                    showNoInternet();
                }
                break;

            case MSG_RELOAD_CATEGORY:
                showHeadPlaceholder();
                break;

            default:
                break;
        }
    }

    @Override
    protected void handleWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_DATA:

                // Synchronous call whose result, possibly null, is kept in classifyResponse for
                // onClick and posted to the UI below.
                classifyResponse = new RingtoneApi().getCategoryList(activity, 1, 20,
                        ToastUtil.getRequestHeaders(activity));

                // A null response or null list skips the sort, but the result is still posted
                // below.
                if (classifyResponse != null) {
                    List<CategoryBean> mlist = classifyResponse.getList();
                    if (mlist != null) {
                        CategoryBean mClassifyBeanTemp = new CategoryBean();

                        // Sort the categories by chart code, ascending
                        for (int i = 0; i < mlist.size() - 1; i++) {
                            for (int j = i + 1; j < mlist.size(); j++) {
                                int chartCoderes = mlist.get(i).getChartCode();
                                int chartCodedes = mlist.get(j).getChartCode();
                                // mClassifyBeanTemp holds element j before the swap, so the two
                                // set calls exchange positions i and j. Example: chart codes 3, 1,
                                // 2 become 1, 3, 2 on the pass with i = 0, then 1, 2, 3 on the
                                // pass with i = 1. Each pass leaves the smallest remaining code at
                                // index i.
                                mClassifyBeanTemp = mlist.get(j);
                                if (chartCoderes > chartCodedes) {
                                    mlist.set(j, mlist.get(i));
                                    mlist.set(i, mClassifyBeanTemp);
                                }
                            }
                        }
                    }
                }

                // The result is posted only after this call on the main fragment returns.
                KGRingtoneMainFragment.instance.waitForFragmentFirstStart();

                Message message = new Message();
                message.what = MSG_SHOW_DATA;
                // obj may be null; handleUiMessage treats that as the no-internet case.
                message.obj = classifyResponse;
                postUiMessage(message);

                if (classifyResponse != null && classifyResponse.getList() != null
                        && !classifyResponse.getList().isEmpty()) {
                }
                break;

            // Statistics message, queued by every category tap and by each retry tap from a
            // signed-in user on the no-internet view.
            case 12:
                RingtoneApi api = new RingtoneApi();
                api.sendStatistics(getActivity(), 8, 0);
                break;

            default:
                break;

        }
    }

    public void bindClickListeners() {
        classifyImgOne.setOnClickListener(KGRingtoneFragment.this);
        classifyImgTwo.setOnClickListener(KGRingtoneFragment.this);
        classifyImgThree.setOnClickListener(KGRingtoneFragment.this);
        classifyImgFour.setOnClickListener(KGRingtoneFragment.this);
        classifyImgFive.setOnClickListener(KGRingtoneFragment.this);
        classifyImgSix.setOnClickListener(KGRingtoneFragment.this);
        classifyImgService.setOnClickListener(KGRingtoneFragment.this);
        classifyImgEight.setOnClickListener(KGRingtoneFragment.this);

    }

    @Override
    public void onClick(View v) {

        // Queued before the login check, so the statistics call is sent even when the tap ends in
        // the login dialog.
        sendWorkerEmpty(12);
        // Opening a category needs a signed-in account; otherwise only the login dialog is shown.
        if (!AccountManager.isLoggedIn()) {
            FileUtil.showLoginDialog(activity);
            return;
        }
        CategoryBean mClassifyBean = null;

        int viewId = v.getId();
        // Same slot-to-index mapping as handleUiMessage: slot two reads index 7, and slots three
        // to eight read indices 1 to 6.
        if (viewId == R.id.color_classify_iv_one) {
            if (classifyResponse != null)
                mClassifyBean = classifyResponse.getList().get(0);

        } else if (viewId == R.id.color_classify_iv_two) {
            if (classifyResponse != null)
                mClassifyBean = classifyResponse.getList().get(7);

        } else if (viewId == R.id.color_classify_iv_three) {
            if (classifyResponse != null)
                mClassifyBean = classifyResponse.getList().get(1);

        } else if (viewId == R.id.color_classify_iv_four) {
            if (classifyResponse != null)
                mClassifyBean = classifyResponse.getList().get(2);

        } else if (viewId == R.id.color_classify_iv_five) {
            if (classifyResponse != null)
                mClassifyBean = classifyResponse.getList().get(3);

        } else if (viewId == R.id.color_classify_iv_six) {
            if (classifyResponse != null)
                mClassifyBean = classifyResponse.getList().get(4);

        } else if (viewId == R.id.color_classify_iv_service) {
            if (classifyResponse != null)
                mClassifyBean = classifyResponse.getList().get(5);

        } else if (viewId == R.id.color_classify_iv_eight) {
            if (classifyResponse != null)
                mClassifyBean = classifyResponse.getList().get(6);

        }

        // Arguments for the list fragment opened below: the flag marks entry from this grid, and
        // the id, type and name identify the chosen category.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromRingtoneClassify", true);
        bundle.putInt("ctId", mClassifyBean.getCategoryId());
        bundle.putInt("ctgType", mClassifyBean.getType());
        bundle.putString("chartname", mClassifyBean.getName());

        // Logs the tap, with the category name as the event label.
        StatisticsManager.onEvent(new StatisticsEvent(getActivity(),
                StatisticsKeys.RINGTONE_CATEGORY_CLICK.withLabel(mClassifyBean.getName())));

        // A category of type 2 with a name opens the pack list; any other category opens the plain
        // ringtone list. Both go through the main fragment's startFragment.
        if (mClassifyBean.getType() == 2 && mClassifyBean.getName() != null) {
            KGRingtoneMainFragment.instance.startFragment(PackRingtoneListFragment.class, bundle);
        } else {
            KGRingtoneMainFragment.instance.startFragment(RingtoneListFragment.class, bundle);
        }

    }

    /**
     * Grid state: the placeholder and no-internet views are hidden, and the scroll resets so a
     * reload starts at the first row.
     */
    private void showContent() {
        mainLayout.setVisibility(View.VISIBLE);
        classifyScrollView.setVisibility(View.VISIBLE);
        noInternetLayout.setVisibility(View.GONE);
        headView.setVisibility(View.GONE);
        classifyScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Loading state, used on the first load, on retry taps and on both reload broadcasts; only the
     * placeholder stays visible.
     */
    private void showHeadPlaceholder() {
        noInternetLayout.setVisibility(View.GONE);
        classifyScrollView.setVisibility(View.GONE);
        headView.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the network banner first so it never shows together with the full no-internet view.
     */
    private void showNoInternet() {
        noInternetLayout.setVisibility(View.VISIBLE);
        setNetworkStateVisible(false);
        classifyScrollView.setVisibility(View.GONE);
        headView.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * Used when the response has the wrong number of categories; it leaves the network banner as
     * it was.
     */
    private void hideAll() {
        noInternetLayout.setVisibility(View.GONE);
        classifyScrollView.setVisibility(View.GONE);
        headView.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * Retry handler for the no-internet view: without a login it only opens the login dialog;
     * otherwise it queues the statistics message, shows the placeholder and reloads.
     */
    private OnClickListener loginClickListener = new OnClickListener() {
        public void onClick(View v) {

            if (!AccountManager.isLoggedIn()) {
                FileUtil.showLoginDialog(getActivity());
            } else {
                sendWorkerEmpty(12);
                showHeadPlaceholder();
                sendWorkerEmpty(MSG_LOAD_DATA);

            }

        }
    };

    /**
     * Handles the three actions from the filter in onCreateView; each action is tested separately,
     * so an intent runs only the branch whose action matches.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(actionKey)) {
                showContent();
            }
            if (intent.getAction() != null
                    && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && context != null) {
                // Also updates the banner; a reload follows only when a network is present and no
                // grid has been rendered yet.
                boolean hasNetwork = checkNetworkAndUpdate(context);
                if (hasNetwork && needsReload) {
                    sendWorkerEmpty(MSG_LOAD_DATA);
                    showHeadPlaceholder();
                }
            }
            if (intent.getAction() != null
                    && intent.getAction().equals("com.zaltatro.android.refresh_ringtone_category_page")) {
                // Unlike the connectivity branch, this reloads even after needsReload has been
                // cleared.
                postUiEmptyMessage(MSG_RELOAD_CATEGORY);
                sendWorkerEmpty(MSG_LOAD_DATA);
            }

        }
    };

    /**
     * Returns whether a network is available and sets the banner to match; a null context returns
     * false without touching any view.
     */
    public boolean checkNetworkAndUpdate(Context context) {
        boolean flag;
        if (context == null) {
            flag = false;
        } else {
            flag = ToastUtil.isNetworkAvailable(context);
            if (flag)
                setNetworkStateVisible(false);
            else
                setNetworkStateVisible(true);
        }
        return flag;
    }

    /**
     * Showing the banner is skipped while the no-internet view is visible, so the two never appear
     * together, while hiding the banner is unconditional.
     */
    public void setNetworkStateVisible(Boolean flag) {
        if (flag) {
            if (noInternetLayout == null || noInternetLayout.getVisibility() == View.GONE)
                networkStateLayer.setVisibility(View.VISIBLE);
        } else {
            networkStateLayer.setVisibility(View.GONE);

        }
    }

    /**
     * Reads the full display size in pixels; activity must already be set, which onCreateView does
     * before calling initViews.
     */
    public void readScreenMetrics() {
        DisplayMetrics metric = new DisplayMetrics();
        Activity act = activity;
        act.getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;
    }

    /**
     * Worker message that fetches the categories; it is queued from initViews, from the retry tap
     * and from both reload broadcasts.
     */
    private final int MSG_LOAD_DATA = 1;
    /**
     * UI message that carries the fetched CategoryList, or null, from handleWorkerMessage to
     * handleUiMessage.
     */
    private final int MSG_SHOW_DATA = 2;

    // After a touch ends, pauses image loading if the view is still scrolling, otherwise resumes it
    View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
        private boolean touched = false;
        private int lastScrollY = 0;
        private int scrollMessage = -9983761;
        // Created with no Looper argument, so it handles messages on the thread that constructs
        // the fragment.
        Handler scrollHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                View scroller = (View) msg.obj;
                if (msg.what == scrollMessage) {
                    // Compares the offset with the one seen on the previous check; with 5 ms
                    // between checks, loading stays paused until two checks in a row see the same
                    // offset.
                    if (lastScrollY != scroller.getScrollY()) {
                        lastScrollY = scroller.getScrollY();
                        imageLoader.pause();
                        // Checks again until the scroll settles, which resumes loading.
                        sendMessageDelayed(obtainMessage(scrollMessage, scroller), 5);
                    } else {
                        imageLoader.resume();
                    }
                }
            }

        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touched = false;
            int eventAction = event.getAction();
            @SuppressWarnings("unused")
            int clickedY = (int) event.getRawY();
            switch (eventAction) {
                case MotionEvent.ACTION_UP:
                    // Only a finger lift starts the polling; returning false below leaves the
                    // touch to the ScrollView so it scrolls as usual.
                    scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(scrollMessage, v), 5);
                    break;

            }
            return false;
        }
    };

    /**
     * Undoes the receiver registration from onCreateView and shuts down the shared static loader;
     * the next onActivityCreated creates a new loader.
     */
    @Override
    public void onDestroyView() {
        if (networkReceiver != null) {
            activity.unregisterReceiver(networkReceiver);
        }
        imageLoader.stop();
        imageLoader.release();
        super.onDestroyView();
    }
}
