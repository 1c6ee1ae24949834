/*
 * Exercises the home screen through its views: the tab group and pager, the banner carousel with
 * its dot indicator, the hot list's paging, the offline view, and the topic screens that banners
 * open. The static helpers (scrollToEnd, bannerPager, bannerPage, bannerName, hotTab) find views
 * by their place in the layout and are shared with other tests. Every check waits through
 * TestSupport.idleUntil, because lists and banners fill from the stub server asynchronously.
 */
package com.zaltatro.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.activity.RingtoneLauncherActivity;
import com.zaltatro.ringtone.entity.BannerInfo;
import com.zaltatro.ringtone.fragment.KGBestHotFragment;
import com.zaltatro.ringtone.fragment.KGPackTopicFragment;
import com.zaltatro.ringtone.fragment.KGRingtoneMainFragment;
import com.zaltatro.ringtone.fragment.KGSearchFragment;
import com.zaltatro.ringtone.fragment.KGSelectMusicFragment;
import com.zaltatro.ringtone.fragment.KGTopicFragment;
import com.zaltatro.ringtone.widget.PointWidget;
import com.zaltatro.ringtone.widget.XXListView;

import org.junit.Test;

/** Home tabs, the recommend tab's banners and hot list, and the topic screens banners open. */
public class HomeJobsTest extends RingtoneTestBase {

    private static void click(View root, int id) {
        // Fails at once if the view has no click listener, since performClick returns false in
        // that case.
        assertTrue(root.findViewById(id).performClick());
    }

    /** Scrolls the list to its end and lets it settle, as a finger would. */
    static void scrollToEnd(XXListView list) {
        // Calls the list's own scroll callbacks directly, reporting the last row as visible and
        // then an idle state; with 20 rows this reports first visible 19, one visible, 20 in
        // total.
        int total = list.getAdapter().getCount();
        list.onScroll(list, total - 1, 1, total);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void tabsSwitchThePagerAndTitleActionsOpenSearchAndMaker() {
        RingtoneLauncherActivity home = launchHome();
        ViewPager pager = home.findViewById(R.id.main_pager);
        ViewGroup tabs = home.findViewById(R.id.main_radio_group);

        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The pager does not follow a finger.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        // The title actions are searched from the window's decor view, since they are not inside
        // the pager's pages.
        click(home.getWindow().getDecorView(), R.id.common_title_search);
        assertNotNull(openStartedFragment(KGSearchFragment.class));
        click(home.getWindow().getDecorView(), R.id.common_title_action);
        assertNotNull(openStartedFragment(KGSelectMusicFragment.class));
    }

    @Test
    public void bannersAreSortedCappedAndLightTheirDotAndTheListPages() {
        RingtoneLauncherActivity home = launchHome();
        ViewPager banners = bannerPager(home);
        // Four of the five banners, by position, between copies of the last and the first.
        assertEquals(6, banners.getAdapter().getCount());
        // Item 1 is the first real banner, because item 0 is the copy of the last one.
        assertEquals(1, banners.getCurrentItem());
        assertEquals("情侣套装", bannerName(banners, 1));
        PointWidget dots = home.findViewById(R.id.pointWidget1);
        // One dot for each real banner, four in all; the copies get none.
        assertEquals(4, dots.getPointLenth());
        assertTrue(lit(dots, 0));
        assertFalse(lit(dots, 1));

        // Moving to page 2 through bannerName also moves the lit dot from 0 to 1.
        assertEquals("夏日清凉", bannerName(banners, 2));
        assertTrue(lit(dots, 1));
        assertFalse(lit(dots, 0));

        XXListView list = home.findViewById(R.id.besthot_listview);
        // The first load shows 20 rows, as the offline test checks, and reaching the end loads 5
        // more for 25.
        scrollToEnd(list);
        TestSupport.idleUntil(() -> listRows(home, R.id.besthot_listview) == 25);
        assertEquals(25, listRows(home, R.id.besthot_listview));
    }

    static ViewPager bannerPager(RingtoneLauncherActivity home) {
        // The carousel's pager is the first child of the avd_view container.
        return (ViewPager) ((ViewGroup) home.findViewById(R.id.avd_view)).getChildAt(0);
    }

    /** Moves the carousel to the page and returns that banner's view. */
    static View bannerPage(ViewPager banners, int page) {
        // Moves without smooth scrolling, then waits for the page's view to be built. Banner views
        // carry ids counted from 100, so page 1, the first real banner, is id 100 and page 2 is id
        // 101.
        banners.setCurrentItem(page, false);

        TestSupport.idleUntil(() -> banners.findViewById(100 + page - 1) != null);
        return banners.findViewById(100 + page - 1);
    }

    static String bannerName(ViewPager banners, int page) {
        return ((BannerInfo) bannerPage(banners, page).getTag()).getName();
    }

    private static boolean lit(PointWidget dots, int index) {
        // A dot counts as lit when its GradientDrawable colour is opaque white.
        return ((GradientDrawable) dots.getChildAt(index).getBackground()).getColor().getDefaultColor() == 0xFFFFFFFF;
    }

    @Test
    public void bannerTapsOpenTheTopicAndThePackTopic() {
        RingtoneLauncherActivity home = launchHome();
        bannerPage(bannerPager(home), 2).performClick(); // 夏日清凉, a topic
        KGTopicFragment topic = openStartedFragment(KGTopicFragment.class);
        // The topic banner passes its topic id, 201, in the fragment's arguments.
        assertEquals(201, topic.getArguments().getInt("topicid"));
        TestSupport.idleUntil(() -> listRows(topic.getActivity(), R.id.ring_pull_list) == 10);
        assertEquals(10, listRows(topic.getActivity(), R.id.ring_pull_list));

        bannerPage(bannerPager(home), 1).performClick(); // 情侣套装, a pack topic
        KGPackTopicFragment packs = openStartedFragment(KGPackTopicFragment.class);
        // The pack topic screen lists 3 packs.
        TestSupport.idleUntil(() -> listRows(packs.getActivity(), R.id.ring_packtopic_pull_list) == 3);
        assertEquals(3, listRows(packs.getActivity(), R.id.ring_packtopic_pull_list));
    }

    @Test
    public void offlineShowsTheOfflineViewAndRetryReloadsOnceOnline() {
        // Both the stub server and the device network are off before the screen opens, so the
        // first load fails into the offline view.
        server.setAvailable(false);
        setNetwork(false);
        RingtoneLauncherActivity home = open(RingtoneLauncherActivity.class, null);
        View offline = home.findViewById(R.id.no_internet_id);
        TestSupport.idleUntil(() -> shown(offline));
        assertTrue(shown(offline));

        // Still offline: the retry only tells so.
        offline.performClick();
        assertEquals("当前处于离线模式，请连接网络", lastToast());

        // Only with both back does the retry reload, bringing the hot list's first 20 rows and
        // hiding the offline view.
        server.setAvailable(true);
        setNetwork(true);
        offline.performClick();
        TestSupport.idleUntil(() -> listRows(home, R.id.besthot_listview) == 20);
        assertEquals(20, listRows(home, R.id.besthot_listview));
        assertFalse(shown(offline));
    }

    @Test
    public void aTopicLoadsAgainInARebuiltView() {
        RingtoneLauncherActivity home = launchHome();
        bannerPage(bannerPager(home), 2).performClick();
        KGTopicFragment topic = openStartedFragment(KGTopicFragment.class);
        TestSupport.idleUntil(() -> listRows(topic.getActivity(), R.id.ring_pull_list) == 10);

        // After the fragment's view is rebuilt, the list must fill again to 10 rows rather than
        // stay empty.
        rebuildView(topic);
        TestSupport.idleUntil(() -> listRows(topic.getActivity(), R.id.ring_pull_list) == 10);
        assertEquals(10, listRows(topic.getActivity(), R.id.ring_pull_list));
    }

    @Test
    public void aFinishedDownloadReachesTheHotListRow() {
        RingtoneLauncherActivity home = launchHome();
        KGBestHotFragment hot = hotTab();
        // The adapter holds the Ringtone objects the rows show; the test keeps the first one to
        // watch it change.
        Ringtone first = hot.ringtoneAdapter.getRingtones().get(0);
        // A separate Ringtone carrying only the same id and state 12 is broadcast, so the row's
        // own object taking state 12 shows the receiver matches rows by id; the failure toast must
        // follow.
        Ringtone state = new Ringtone();
        state.setId(first.getId());
        state.setDownloadState(12);
        home.sendBroadcast(new Intent("com.zaltatro.android.ringtone.load_down")
                .putExtra("com.zaltatro.android.ringtone.down_state", state));
        TestSupport.idleUntil(() -> first.getDownloadState() == 12);
        assertEquals(12, first.getDownloadState());
        assertEquals("铃声缓存失败", lastToast());
    }

    static KGBestHotFragment hotTab() {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // position 0 is the hot tab. This needs the main fragment's static instance, which exists
        // only after home is launched.
        return (KGBestHotFragment) KGRingtoneMainFragment.instance.getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_pager + ":0");
    }
}
