/*
 * Sets up each Robolectric test's device and server in @Before and lets subclasses open screens
 * through open: directly, as the home screen, or as whatever the app last started. Every opened
 * controller is kept in one list, so leaveAndReturn can find a screen's controller and
 * closeScreens can destroy them all in @After. Each step that changes lifecycle or fragments then
 * idles the main looper, so posted work has run before a test asserts. Subclasses may call open or
 * launchHome only after startServerAndDevice has filled server and app.
 */
package com.zaltatro.ringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.zaltatro.common.base.FragmentHostActivity;
import com.zaltatro.common.base.FragmentLauncher;
import com.zaltatro.ringtone.activity.RingtoneLauncherActivity;
import com.zaltatro.stubserver.RingtoneServer;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts each test with the server stand-in answering and unpaid, a network, a mounted SD card and
 * a SIM of no known carrier; opens screens as the app does and closes them afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RingtoneTestBase {

    protected RingtoneServer server;
    protected Context app;
    /**
     * Controllers in the order they were opened. closeScreens walks them backwards, and
     * leaveAndReturn matches on their activity.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServerAndDevice() {
        server = TestSupport.server();
        // Both flags are reset for every test, because tests such as the no-server search change
        // them.
        server.setAvailable(true);
        server.setPaid(false);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // CarrierUtilTest maps this IMSI to nonecard. A test that needs a carrier calls setImsi
        // again before opening its screen.
        setImsi("310260000000000");
        // A phone's screen is in touch mode, where a list scrolled to position 0 shows its header.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void closeScreens() {
        // Newest first, so a screen started from another one is destroyed before the one beneath
        // it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen that finished itself is gone already
            }
        }
        // Clearing the list and idling the looper lets destroy-time posted work run before the
        // next test's setup.
        opened.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the fragment's view and builds it again, as a back stack does. */
    protected static void rebuildView(Fragment fragment) {
        android.support.v4.app.FragmentManager fm = fragment.getFragmentManager();
        // Each transaction runs at once, so the detach has torn down the view before the attach
        // builds a new one.
        fm.beginTransaction().detach(fragment).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(fragment).commit();
        fm.executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void setImsi(String imsi) {
        // CarrierUtilTest shows that the carrier is derived from this subscriber id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
    }

    protected void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // true installs an active Wi-Fi NetworkInfo in the CONNECTED state. false leaves no active
        // network, while the server still answers.
        shadowOf(cm).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity comes back
        // resumed with its views laid out.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Idling runs what the activity posted while it was starting.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Leaves the screen and comes back to it, as a user does when switching apps. */
    protected void leaveAndReturn(Activity screen) {
        for (ActivityController<?> c : opened) {
            // Matches by identity, and only controllers made by open are searched.
            if (c.get() == screen) {
                // A full round trip through onRestart, as the system does after another app
                // covered the screen.
                c.pause().stop().restart().start().resume();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not opened by this test: " + screen);
    }

    /** The home screen, once the recommend tab's list has rows. */
    protected RingtoneLauncherActivity launchHome() {
        RingtoneLauncherActivity home = open(RingtoneLauncherActivity.class, null);
        // The boolean from idleUntil is ignored. If no rows arrive within ten seconds, the
        // activity is still returned and the test's own asserts fail.
        TestSupport.idleUntil(() -> listRows(home, com.zaltatro.android.R.id.besthot_listview) > 0);
        return home;
    }

    /** Opens the screen the app started last; it must be the given fragment. */
    @SuppressWarnings("unchecked")
    protected <F extends Fragment> F openStartedFragment(Class<F> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started screen
        // can be opened once; a second call sees the next intent or null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no screen was started");
        }
        // The framework starts every fragment in FragmentHostActivity with the fragment's class
        // name in EXTRA_FRAGMENT, so that extra tells which screen was started.
        if (!type.getName().equals(intent.getStringExtra(FragmentLauncher.EXTRA_FRAGMENT))) {
            throw new AssertionError("started " + intent.getStringExtra(FragmentLauncher.EXTRA_FRAGMENT) + ", not " + type.getName());
        }
        // Robolectric only records started intents, so the host is built here by hand. Its
        // onCreate adds the named fragment to CONTAINER_ID, and setup plus idle have run that
        // transaction before the lookup.
        FragmentHostActivity host = open(FragmentHostActivity.class, intent);
        return (F) host.getSupportFragmentManager().findFragmentById(FragmentLauncher.CONTAINER_ID);
    }

    /** Opens the activity the app started last; it must be of the given type. */
    protected <T extends Activity> T openStartedActivity(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The null check comes first, so getComponent is never called on a missing intent.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + " to start, got " + intent);
        }
        return open(type, intent);
    }

    /** Rows of a list, not counting its header and footer views. */
    protected static int listRows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        if (list == null || list.getAdapter() == null) {
            return 0;
        }
        // The adapter's count includes header and footer views. Example: 22 items with one header
        // and one footer give 20 rows. With no list or no adapter the count is 0, so polling for
        // rows just keeps waiting.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected static String lastToast() {
        // Robolectric's record of the most recent toast text, or null if no toast was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static boolean shown(View view) {
        // isShown is false when the view or any ancestor is not VISIBLE, so a hidden parent hides
        // its child too.
        return view != null && view.isShown();
    }
}
