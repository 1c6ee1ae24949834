/*
 * Drives the colour ring-back flows end to end through the screens and the base's stub server.
 * Each test sets an IMSI, and sometimes the server's paid or available flag, before launching
 * anything, because the launch and the order flow read them. The helpers chain: orderFromHotList
 * taps a hot-list row's ring-back button, orderScreenOnceLoaded waits for the order screen's main
 * panel, and orderAndOpenTheService taps order and confirms the opening dialog. Results are
 * checked on screen, in toasts, in RingtonePrefs, and by asking RingtoneApi directly, which reads
 * the same server state the screens changed.
 */
package com.zaltatro.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cmsc.cmmusic.init.InitCmmInterface;
import com.zaltatro.android.R;
import com.zaltatro.ringtone.activity.OpenMemberRingtoneActivity;
import com.zaltatro.ringtone.activity.OrderRbtRingtoneActivity;
import com.zaltatro.ringtone.activity.RingtoneLauncherActivity;
import com.zaltatro.ringtone.fragment.ManageDetailFragment;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.ToastUtil;

import org.apache.http.Header;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Colour ring-back tones: ordering, their management and membership, behind carrier billing. */
public class ColorRingJobsTest extends RingtoneTestBase {

    /**
     * The two IMSI values the tests set before launching. The one set decides the order flow: the
     * CHINA_UNICOM test needs an extra confirmation dialog and gets a different button label.
     */
    private static final String CHINA_MOBILE = "460001234567890";
    private static final String CHINA_UNICOM = "460011234567890";

    /**
     * Reads a TextView's text by id and throws ClassCastException if the id belongs to another
     * kind of view.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The hot list's ring-back button of a row opens the order screen. */
    private OrderRbtRingtoneActivity orderFromHotList(int row) {
        RingtoneLauncherActivity home = launchHome();
        RowActionsTest.row(home.findViewById(R.id.besthot_listview), row).findViewById(R.id.rb_rbt_ll).performClick();
        // The click only starts the order screen, so the helper waits for it to finish loading
        // before callers read song details from it.
        return orderScreenOnceLoaded();
    }

    private OrderRbtRingtoneActivity orderScreenOnceLoaded() {
        // Returns only once the main panel is visible, so callers never read the screen while its
        // asynchronous load is still showing another panel.
        OrderRbtRingtoneActivity order = openStartedActivity(OrderRbtRingtoneActivity.class);
        TestSupport.idleUntil(() -> shown(order.findViewById(R.id.order_color_ringtone_main)));
        return order;
    }

    /** Taps order and confirms opening the service in the dialog it shows. */
    private void orderAndOpenTheService(OrderRbtRingtoneActivity order) {
        order.findViewById(R.id.order_color_ringtone_order_but).performClick();
        // The dialog is taken as the latest one, so nothing else may open a dialog between the
        // order click and this line.
        Dialog open = ShadowDialog.getLatestDialog();
        // The confirmation must quote the monthly fee before the user can accept.
        assertEquals("5元/月", ((TextView) open.findViewById(R.id.open_color_ringtone_dialog_txt)).getText().toString());
        open.findViewById(R.id.ringtone_common_dialog_btn_ok).performClick();
    }

    @Test
    public void unpaidChinaMobileOrderShowsTheToneThenTheRefusal() {
        setImsi(CHINA_MOBILE);
        // Read before the order so the later check counts exactly one new click.1005 hit, not any
        // made during the launch.
        int clicks = server.count("click.1005");
        OrderRbtRingtoneActivity order = orderFromHotList(4);
        assertEquals("星空漫步", text(order, R.id.order_color_ringtone_song_name));
        assertEquals("彩虹乐队", text(order, R.id.order_color_ringtone_singer_name));
        assertEquals("2030年12月31日", text(order, R.id.order_color_ringtone_crbtValidity));
        assertEquals("2.0元", text(order, R.id.order_color_ringtone_price_two));
        assertEquals("彩铃订购", text(order, R.id.order_color_ringtone_order_but));

        orderAndOpenTheService(order);
        // The refusal panel appears only after the server answers, hence the wait before asserting
        // on it.
        TestSupport.idleUntil(() -> shown(order.findViewById(R.id.order_color_ringtone_fail)));
        assertTrue(shown(order.findViewById(R.id.order_color_ringtone_fail)));
        assertEquals("开通彩铃业务需按月付费，当前账户未完成支付", text(order, R.id.ringtone_fail_dis));
        // A refused order still records its click, but it must leave no default colour ringtone
        // stored.
        assertEquals(clicks + 1, server.count("click.1005"));
        assertEquals(null, RingtonePrefs.getColorRingtone(app));
    }

    @Test
    public void paidOrderBecomesTheDefaultAndTheManagementListShowsIt() {
        setImsi(CHINA_MOBILE);
        // With the paid flag on, the same order path ends on the success panel instead of the
        // refusal.
        server.setPaid(true);
        OrderRbtRingtoneActivity order = orderFromHotList(4);
        orderAndOpenTheService(order);
        TestSupport.idleUntil(() -> shown(order.findViewById(R.id.order_color_ringtone_success)));
        assertEquals("订购成功！", text(order, R.id.ringtone_price));
        assertEquals("星空漫步", RingtonePrefs.getColorRingtone(app).getName());

        // The success panel's item opens management, which must list the just-ordered tone as its
        // only row with its icon shown.
        order.findViewById(R.id.ringtone_click_item_success).performClick();
        Activity manage = openStartedFragment(ManageDetailFragment.class).getActivity();
        TestSupport.idleUntil(() -> listRows(manage, R.id.mListView) == 1);
        ListView list = manage.findViewById(R.id.mListView);
        assertEquals("星空漫步", ((TextView) RowActionsTest.row(list, 0).findViewById(R.id.name)).getText().toString());
        assertTrue(shown(RowActionsTest.row(list, 0).findViewById(R.id.icon)));
    }

    @Test
    public void managementSetsTheDefaultAndDeletesAfterConfirming() throws Exception {
        setImsi(CHINA_MOBILE);
        server.setPaid(true);
        // The account is prepared through RingtoneApi rather than the screens: the service is
        // opened, 1002 and 1005 are ordered and 1002 is made the default, so management starts
        // with two rows and the default's icon on row 0.
        Header[] headers = ToastUtil.getRequestHeaders(app);
        RingtoneApi api = new RingtoneApi();
        api.openService(app, headers);
        api.getOrderUrl(app, headers, "1002");
        api.getOrderUrl(app, headers, "1005");
        api.setDefaultRingtone(app, headers, "1002");

        RingtoneLauncherActivity home = launchHome();
        ((ViewGroup) home.findViewById(R.id.main_radio_group)).getChildAt(2).performClick();
        // After switching to the third tab, the second row after the list's headers carries the
        // colour-ring entry that opens management.
        ListView rows = home.findViewById(R.id.mListView);
        // More than two children must exist before the row after the headers can be clicked.
        TestSupport.idleUntil(() -> rows.getChildCount() > 2);
        rows.getChildAt(rows.getHeaderViewsCount() + 1).findViewById(R.id.color_one).performClick();
        Activity manage = openStartedFragment(ManageDetailFragment.class).getActivity();
        TestSupport.idleUntil(() -> listRows(manage, R.id.mListView) == 2);
        assertEquals("彩铃管理", text(manage, R.id.common_title_text));
        ListView list = manage.findViewById(R.id.mListView);
        assertTrue(shown(RowActionsTest.row(list, 0).findViewById(R.id.icon)));

        // Tapping a row that is not the default sets it as the default, and the server is then
        // asked directly to confirm that 1005 is now the ordered default.
        list.performItemClick(RowActionsTest.row(list, 1), 1, 1);
        TestSupport.idleUntil(() -> "设置成功".equals(lastToast()));
        assertEquals("1005", api.getOrderedColorRingtone(app, headers).getRingId());

        // The title action puts the list into delete mode, so the next row tap opens a
        // confirmation dialog instead of setting a default.
        manage.findViewById(R.id.common_title_action).performClick();
        list.performItemClick(RowActionsTest.row(list, 0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ringtone_common_dialog_btn_ok).performClick();
        TestSupport.idleUntil(() -> listRows(manage, R.id.mListView) == 1);
        assertEquals("铃声删除成功", lastToast());
        // The server is asked as well, so the deletion is checked beyond the screen: only 1005
        // must remain there.
        assertEquals(1, api.getRingInfoList(app, headers).getRingtones().size());
        assertEquals("1005", api.getRingInfoList(app, headers).getRingtones().get(0).getId());
    }

    @Test
    public void theOrderScreenAsksAgainFromNoDataAndEndsTheWaitWhenOpeningFails() {
        setImsi(CHINA_MOBILE);
        OrderRbtRingtoneActivity order = orderFromHotList(0);
        // Row 0's order screen is expected to show the no-data view. Its retry is tapped only once
        // the SDK reports it is initialised, and the retry must bring up the main panel.
        TestSupport.idleUntil(() -> InitCmmInterface.initCheck(app));
        order.findViewById(R.id.no_search_id).performClick();
        TestSupport.idleUntil(() -> shown(order.findViewById(R.id.order_color_ringtone_main)));
        assertTrue(shown(order.findViewById(R.id.order_color_ringtone_main)));

        // With the server unavailable, confirming the opening must still close the loading dialog
        // and report the failed connection by a toast.
        server.setAvailable(false);
        orderAndOpenTheService(order);
        // Fetched right after the confirmation, so the latest dialog is the loading one and not
        // the confirmation itself.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> !loading.isShowing());
        assertFalse(loading.isShowing());
        assertEquals("无法连接到服务器或网络", lastToast());
    }

    @Test
    public void withNoOrderedTonesTheManagementListSaysSo() {
        setImsi(CHINA_MOBILE);
        // Hosts ManageDetailFragment directly through the host activity's extras, without the home
        // screen, using the arguments built by typeColorRingtone.
        Intent intent = new Intent().putExtra("host_fragment", ManageDetailFragment.class.getName())
                .putExtra("host_fragment_args", typeColorRingtone());
        Activity manage = open(com.zaltatro.common.base.FragmentHostActivity.class, intent);
        TestSupport.idleUntil(() -> shown(manage.findViewById(R.id.no_data_id)));
        assertEquals("您还没有任何彩铃", text(manage, R.id.ring_no_data_msg));
    }

    private static android.os.Bundle typeColorRingtone() {
        // The literal key and value must match what ManageDetailFragment reads for the
        // colour-ringtone list.
        android.os.Bundle args = new android.os.Bundle();
        args.putString("type", "type_color_ringtone");
        return args;
    }

    @Test
    public void chinaUnicomConfirmsThePhoneThenShowsItsToneAndIsRefused() {
        setImsi(CHINA_UNICOM);
        // The active network is forced to a connected mobile connection, the case in which the
        // confirmation dialog below appears.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        RingtoneLauncherActivity home = launchHome();
        RowActionsTest.row(home.findViewById(R.id.besthot_listview), 2).findViewById(R.id.rb_rbt_ll).performClick();
        // No China Unicom token on a mobile network: the user confirms first.
        ShadowDialog.getLatestDialog().findViewById(R.id.ringtone_common_dialog_btn_ok).performClick();
        OrderRbtRingtoneActivity order = orderScreenOnceLoaded();
        assertEquals("午夜钢琴", text(order, R.id.order_color_ringtone_song_name));
        // The label differs from the CHINA_MOBILE flow, which shows a different order-button text.
        assertEquals("炫铃订购", text(order, R.id.order_color_ringtone_order_but));

        orderAndOpenTheService(order);
        TestSupport.idleUntil(() -> shown(order.findViewById(R.id.order_color_ringtone_fail)));
        assertEquals("开通彩铃业务需按月付费，当前账户未完成支付", text(order, R.id.ringtone_fail_dis));
    }

    @Test
    public void membershipIsOfferedAndOpeningItIsRefusedWithARetry() {
        // Without setPaid, opening membership is refused. The failure panel reuses the success
        // item view as a retry button, and the success panel stays hidden.
        Activity member = open(OpenMemberRingtoneActivity.class, new Intent(app, OpenMemberRingtoneActivity.class));
        TestSupport.idleUntil(() -> shown(member.findViewById(R.id.open_color_ringtone_order)));
        member.findViewById(R.id.open_color_ringtone_but).performClick();
        TestSupport.idleUntil(() -> shown(member.findViewById(R.id.open_member_fail)));
        assertEquals("开通会员需要付费，当前账户未完成支付", text(member, R.id.ringtone_dis));
        assertTrue(shown(member.findViewById(R.id.ringtone_click_item_success)));
        assertEquals("重试", text(member, R.id.ringtone_click_item_success));
        assertFalse(shown(member.findViewById(R.id.open_member_success)));
    }

    @Test
    public void chinaMobileSdkIsInitialisedWhenTheHomeOpens() {
        setImsi(CHINA_MOBILE);
        // Launching home is enough to start the SDK initialisation, and the wait polls initCheck
        // until it reports true.
        launchHome();
        TestSupport.idleUntil(() -> InitCmmInterface.initCheck(app));
        assertTrue(InitCmmInterface.initCheck(app));
    }
}
