package com.zaltatro.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.base.FragmentHostActivity;
import com.zaltatro.common.base.FragmentLauncher;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.volley.toolbox.ImageLoader;
import com.zaltatro.ringtone.activity.RingtoneLauncherActivity;
import com.zaltatro.ringtone.fragment.KGRingtoneFragment;
import com.zaltatro.ringtone.fragment.PackRingtoneListFragment;
import com.zaltatro.ringtone.fragment.RingtoneListFragment;

import org.junit.Test;

import java.lang.reflect.Field;

/** The ringtones tab's category tiles and the category and pack lists they open. */
public class CategoryJobsTest extends RingtoneTestBase {

    private RingtoneLauncherActivity openRingtonesTab() {
        RingtoneLauncherActivity home = launchHome();
        ((ViewGroup) home.findViewById(R.id.main_radio_group)).getChildAt(1).performClick();
        TestSupport.idleUntil(() -> shown(home.findViewById(R.id.main_linearlayout)));
        return home;
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.common_title_text)).getText().toString();
    }

    @Test
    public void eightTilesShowTheCategoriesInSlotOrderWithPictures() {
        RingtoneLauncherActivity home = openRingtonesTab();
        int[] names = { R.id.color_classify_tv_one, R.id.color_classify_tv_two, R.id.color_classify_tv_three,
                R.id.color_classify_tv_four, R.id.color_classify_tv_five, R.id.color_classify_tv_six,
                R.id.color_classify_tv_service, R.id.color_classify_tv_eight };
        StringBuilder shown = new StringBuilder();
        for (int id : names) {
            shown.append(((TextView) home.findViewById(id)).getText()).append(',');
        }
        // Slots 4, 6, 7, 8, 9, 10, 11 and the carrier's slot (13 with no known SIM) on tile two.
        assertEquals("流行金曲,精选专区,搞笑铃声,影视原声,铃声套装,经典老歌,游戏动漫,DJ舞曲,", shown.toString());
        ImageView picture = home.findViewById(R.id.color_classify_iv_one);
        TestSupport.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aTileOpensItsCategoryPagedByTwenty() {
        RingtoneLauncherActivity home = openRingtonesTab();
        home.findViewById(R.id.color_classify_iv_two).performClick();
        RingtoneListFragment list = openStartedFragment(RingtoneListFragment.class);
        Activity screen = list.getActivity();
        TestSupport.idleUntil(() -> listRows(screen, R.id.besthot_listview) == 20);
        assertEquals("精选专区", title(screen));
        assertEquals(20, listRows(screen, R.id.besthot_listview));

        HomeJobsTest.scrollToEnd(screen.findViewById(R.id.besthot_listview));
        TestSupport.idleUntil(() -> listRows(screen, R.id.besthot_listview) == 22);
        assertEquals(22, listRows(screen, R.id.besthot_listview));
    }

    @Test
    public void aPackTileOpensThePacksFiveAPage() {
        RingtoneLauncherActivity home = openRingtonesTab();
        home.findViewById(R.id.color_classify_iv_five).performClick();
        PackRingtoneListFragment packs = openStartedFragment(PackRingtoneListFragment.class);
        Activity screen = packs.getActivity();
        TestSupport.idleUntil(() -> listRows(screen, R.id.besthot_listview) == 5);
        assertEquals("铃声套装", title(screen));
        assertEquals(5, listRows(screen, R.id.besthot_listview));

        HomeJobsTest.scrollToEnd(screen.findViewById(R.id.besthot_listview));
        TestSupport.idleUntil(() -> listRows(screen, R.id.besthot_listview) == 7);
        assertEquals(7, listRows(screen, R.id.besthot_listview));
    }

    @Test
    public void tilesResumeLoadingPicturesOnceAScrollSettles() throws Exception {
        RingtoneLauncherActivity home = openRingtonesTab();
        ScrollView tiles = home.findViewById(R.id.color_ringtone_classify_gridView);
        tiles.scrollTo(0, 40);
        assertEquals(40, tiles.getScrollY());
        tiles.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        TestSupport.settle();
        Field paused = ImageLoader.class.getDeclaredField("isPaused");
        paused.setAccessible(true);
        assertFalse((Boolean) paused.get(KGRingtoneFragment.imageLoader));
    }

    @Test
    public void anyCategoryIdOpensAndAPackListKeepsListeningInARebuiltView() {
        Bundle args = new Bundle();
        args.putBoolean("isFromRingtoneClassify", true);
        args.putInt("ctId", 1);
        args.putString("chartname", "热门推荐");
        Activity list = open(FragmentHostActivity.class, new Intent().putExtra(FragmentLauncher.EXTRA_FRAGMENT,
                RingtoneListFragment.class.getName()).putExtra(FragmentLauncher.EXTRA_ARGS, args));
        TestSupport.idleUntil(() -> !shown(list.findViewById(R.id.loading_bar)));
        assertFalse(shown(list.findViewById(R.id.loading_bar)));

        RingtoneLauncherActivity home = openRingtonesTab();
        home.findViewById(R.id.color_classify_iv_five).performClick();
        PackRingtoneListFragment packs = openStartedFragment(PackRingtoneListFragment.class);
        Activity screen = packs.getActivity();
        TestSupport.idleUntil(() -> listRows(screen, R.id.besthot_listview) == 5);
        rebuildView(packs);
        TestSupport.idleUntil(() -> listRows(screen, R.id.besthot_listview) == 5);
        ListView rows = screen.findViewById(R.id.besthot_listview);
        Ringtone state = new Ringtone();
        state.setId(((PackRingtone) rows.getItemAtPosition(rows.getHeaderViewsCount())).getCallRingtone().getId());
        state.setDownloadState(12);
        screen.sendBroadcast(new Intent("com.zaltatro.android.ringtone.load_down")
                .putExtra("com.zaltatro.android.ringtone.down_state", state));
        TestSupport.idleUntil(() -> "铃声缓存失败".equals(lastToast()));
        assertEquals("铃声缓存失败", lastToast());
    }

    @Test
    public void withoutTheServerTheTabOffersARetryThatLoadsTheTiles() {
        server.setAvailable(false);
        RingtoneLauncherActivity home = open(RingtoneLauncherActivity.class, null);
        ((ViewGroup) home.findViewById(R.id.main_radio_group)).getChildAt(1).performClick();
        View offline = ((View) home.findViewById(R.id.main_linearlayout).getParent()).findViewById(R.id.no_internet_id);
        TestSupport.idleUntil(() -> shown(offline));
        assertTrue(shown(offline));

        server.setAvailable(true);
        offline.performClick();
        TestSupport.idleUntil(() -> shown(home.findViewById(R.id.main_linearlayout)));
        assertFalse(shown(offline));
        assertEquals("流行金曲", ((TextView) home.findViewById(R.id.color_classify_tv_one)).getText().toString());
    }
}
