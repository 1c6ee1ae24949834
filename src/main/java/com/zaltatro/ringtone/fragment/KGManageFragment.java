/*
 * Shows the current call, message and alarm ringtones in a list header, and below them a list of
 * management menu rows. Each ringtone row is loaded in two steps. The worker thread looks up the
 * default ringtone, records it in the ringtone database and saves it to preferences. It then posts
 * the same message code (1 call, 2 message, 4 alarm) to the UI thread, which reads the preference
 * back and shows the title. Broadcasts from elsewhere in the app trigger these reloads or a list
 * redraw. A worker request also fetches the ordered color ringtone, stores it with status 1 and
 * redraws the list.
 */
package com.zaltatro.ringtone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.business.unicom.UnicomAccount;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.module.ringtone.model.ColorRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.adapter.RingManageAdapter;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.BaseCommonTitleFragment;

import java.io.File;
import java.util.ArrayList;

public class KGManageFragment extends BaseCommonTitleFragment {

    /**
     * Shared fragment handed out by getInstance; onDestroy clears it.
     */
    private static KGManageFragment instance;

    /**
     * Header rows. Each of the first three carries the Ringtone it shows as a tag keyed by its
     * label's id, set only in handleUiMessage when that ringtone's file exists.
     */
    private RelativeLayout callViewLayout, messageViewLayout, alarmViewLayout,
            memoryViewLayout;
    private ListView listView;
    /**
     * Titles of the list rows below the header, filled in initViews after the adapter is built
     * with this list.
     */
    private ArrayList<String> menuTitles = new ArrayList<String>();

    private RingManageAdapter adapter;
    private LayoutInflater layoutInflater;
    private View headerView;
    private String operatorCode;
    /**
     * Last ordered color ringtone fetched on the worker thread.
     */
    private ColorRingtone currentRingtone;
    // Worker message that reloads the ordered color ringtone
    private final int headerMessageId = 11;

    public KGManageFragment() {
        super();
        if (instance != null) instance = this;
    }

    /**
     * Returns the shared fragment, creating one only when none exists; index plays no part in the
     * result.
     */
    public static KGManageFragment getInstance(int index) {
        if (instance == null) {
            instance = new KGManageFragment();
        }
        return instance;
    }

    /**
     * Each header row opens its own screen. The three ringtone rows pass their ringtone and a type
     * string to ManageDetailFragment, and the memory row opens the history.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every header click, the memory row included, first queues a statistics request on
            // the worker thread.
            workerHandler.sendEmptyMessage(23);
            Ringtone mRingtone;
            Bundle bundle = new Bundle();
            int viewId = view.getId();
            if (viewId == R.id.call_view) {
                // If the label's tag was never set, getTag returns null and the detail screen
                // receives a null ringtone.
                mRingtone = (Ringtone) callViewLayout.getTag(R.id.select_music1);
                bundle.putSerializable("Ringtone", mRingtone);
                bundle.putString("type", "type_call");
                KGRingtoneMainFragment.instance.startFragment(ManageDetailFragment.class, bundle);
            } else if (viewId == R.id.message_view) {
                mRingtone = (Ringtone) messageViewLayout.getTag(R.id.select_music2);
                bundle.putSerializable("Ringtone", mRingtone);
                bundle.putString("type", "type_message");
                KGRingtoneMainFragment.instance.startFragment(ManageDetailFragment.class, bundle);
            } else if (viewId == R.id.alarm_view) {
                mRingtone = (Ringtone) alarmViewLayout.getTag(R.id.select_music3);
                bundle.putSerializable("Ringtone", mRingtone);
                bundle.putString("type", "type_Alarm");
                KGRingtoneMainFragment.instance.startFragment(ManageDetailFragment.class, bundle);
            } else if (viewId == R.id.memory_view) {
                KGRingtoneMainFragment.instance.startFragment(RingtoneHistoryFragment.class, bundle);
            }
        }
    };

    /**
     * Maps broadcasts onto this screen's messages: the notify and state actions only redraw the
     * list. The per-type data-changed actions reload one row (1 call, 2 message, 4 alarm), and
     * manage_notifys reloads all three.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zaltatro.android.ring.manage_notify"))
                adapter.notifyDataSetChanged();
            if (intent.getAction().equals("com.zaltatro.android.ring.manage_notifys")) {
                workerHandler.sendEmptyMessage(4);
                workerHandler.sendEmptyMessage(2);
                workerHandler.sendEmptyMessage(1);
            }
            if (intent.getAction().equals("com.zaltatro.android.color_manage_state"))
                adapter.notifyDataSetChanged();
            if (intent.getAction() != null && intent.getAction().equals("com.zaltatro.android.manager_default_color_message")) {
                adapter.notifyDataSetChanged();
            }

            if (intent.getAction().equals("com.zaltatro.android.calldatachanged")) {
                workerHandler.sendEmptyMessage(1);
            }
            if (intent.getAction().equals("com.zaltatro.android.alarmdatachanged")) {
                workerHandler.sendEmptyMessage(4);
            }
            if (intent.getAction().equals("com.zaltatro.android.smsdatachanged")) {
                workerHandler.sendEmptyMessage(2);
            }
        }
    };
    /**
     * UI message that only redraws the list; posted once the ordered color ringtone has been
     * saved.
     */
    private final int refreshMessageId = 22;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layoutInflater = inflater;
        View view = inflater.inflate(R.layout.ring_activity_meanage, null);
        // The views and the adapter are built only while the fragment is attached to its activity.
        if (this.isAdded()) {
            initViews(view);
        }
        ToastUtil.init(activity, DeviceInfo.get());
        // Registered on the activity, so it keeps receiving after the view is gone until onDestroy
        // unregisters it.
        registerActionReceiver();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the adapter created by initViews, so it depends on onCreateView having run
        // initViews.
        adapter.setHandler(uiHandler);
    }

    private void initViews(View view) {
        operatorCode = CarrierUtil.getCarrierCode(activity);
        headerView = layoutInflater.inflate(R.layout.ring_manage_head, null);
        callViewLayout = (RelativeLayout) headerView.findViewById(R.id.call_view);
        messageViewLayout = (RelativeLayout) headerView.findViewById(R.id.message_view);
        alarmViewLayout = (RelativeLayout) headerView.findViewById(R.id.alarm_view);
        memoryViewLayout = (RelativeLayout) headerView.findViewById(R.id.memory_view);
        callViewLayout.setOnClickListener(clickListener);
        messageViewLayout.setOnClickListener(clickListener);
        alarmViewLayout.setOnClickListener(clickListener);
        memoryViewLayout.setOnClickListener(clickListener);

        listView = (ListView) view.findViewById(R.id.mListView);
        adapter = new RingManageAdapter(activity, activity, menuTitles, null, KGRingtoneMainFragment.instance);
        // The header goes in before setAdapter, which older ListView versions require for header
        // views.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        getResources().getStringArray(R.array.manage_strings);
        menuTitles.clear();
        menuTitles.add("下载管理");
        // A second title is added only for carrier code "cmm" or "unc", each with its own text.
        // With any other code, for example an empty one, the list has just the first row.
        if (CarrierUtil.getCarrierCode(getActivity()).equals("cmm"))
            menuTitles.add("彩铃管理");
        else if (CarrierUtil.getCarrierCode(getActivity()).equals("unc"))
            menuTitles.add("炫铃管理");
        // Loads the alarm, message and call defaults, then the ordered ringtone. Each one ends by
        // posting back to handleUiMessage.
        workerHandler.sendEmptyMessage(4);
        workerHandler.sendEmptyMessage(2);
        workerHandler.sendEmptyMessage(1);
        workerHandler.sendEmptyMessage(headerMessageId);
    }

    public void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltatro.android.ring.manage_notify");
        filter.addAction("com.zaltatro.android.ring.manage_notifys");
        filter.addAction("com.zaltatro.android.color_manage_state");
        filter.addAction("com.zaltatro.android.manager_default_color_message");
        filter.addAction("com.zaltatro.android.calldatachanged");
        filter.addAction("com.zaltatro.android.smsdatachanged");
        filter.addAction("com.zaltatro.android.alarmdatachanged");
        // Undone by unregisterReceiver in onDestroy.
        activity.registerReceiver(actionReceiver, filter);
    }

    @Override
    protected void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        Ringtone mRingtone;
        // Cases 1, 2 and 4 read back what handleWorkerMessage just saved to preferences, so they
        // must run after that save.
        switch (msg.what) {
            case 1:
                mRingtone = RingtonePrefs.getCallRingtone(activity);
                TextView call = (TextView) callViewLayout.findViewById(R.id.select_music1);
                // A label shows only when the title is non-empty and the path names an existing
                // file. A saved ringtone whose file was deleted is hidden.
                if (mRingtone != null && mRingtone.getTitle() != null && mRingtone.getTitle().length() > 0 &&
                         mRingtone.getFilePath() != null && (new File(mRingtone.getFilePath())).isFile()) {
                    call.setText(mRingtone.getTitle());
                    call.setVisibility(View.VISIBLE);
                    callViewLayout.setTag(R.id.select_music1, mRingtone);
                } else {
                    // Hiding the label leaves any earlier tag on the row in place.
                    call.setText("");
                    call.setVisibility(View.GONE);
                }
                break;
            case 2:
                mRingtone = RingtonePrefs.getMessageRingtone(activity);
                TextView mess = (TextView) messageViewLayout.findViewById(R.id.select_music2);
                if (mRingtone != null && mRingtone.getTitle() != null && mRingtone.getTitle().length() > 0 &&
                        mRingtone.getFilePath() != null && (new File(mRingtone.getFilePath())).isFile()) {
                    mess.setText(mRingtone.getTitle());
                    mess.setVisibility(View.VISIBLE);
                    messageViewLayout.setTag(R.id.select_music2, mRingtone);
                } else {
                    mess.setText("");
                    mess.setVisibility(View.GONE);
                }
                break;
            case 4:
                mRingtone = RingtonePrefs.getAlarmRingtone(activity);
                TextView alarm = (TextView) alarmViewLayout.findViewById(R.id.select_music3);
                if (mRingtone != null && mRingtone.getTitle() != null && mRingtone.getTitle().length() > 0 &&
                        mRingtone.getFilePath() != null && (new File(mRingtone.getFilePath())).isFile()) {
                    alarm.setText(mRingtone.getTitle());
                    alarm.setVisibility(View.VISIBLE);
                    alarmViewLayout.setTag(R.id.select_music3, mRingtone);
                } else {
                    alarm.setText("");
                    alarm.setVisibility(View.GONE);
                }
                break;
            // Posted from the worker after the color ringtone is saved.
            case refreshMessageId:
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleWorkerMessage(Message msg) {
        // Message 23 comes from the header click listener.
        if (msg.what == 23)
            new RingtoneApi().sendStatistics(getActivity(),8,0);
        else if(msg.what == headerMessageId)
        {
            // On carrier "unc" with no stored account, the fetch is skipped and the list keeps its
            // old state.
            if(CarrierUtil.getCarrierCode(getActivity()).equals("unc") &&
                    TextUtils.isEmpty(UnicomAccount.getInstance().getAccount()))
                return;

            // Network request, run here to stay off the UI thread; a null result leaves
            // preferences and the list unchanged.
            currentRingtone = new RingtoneApi().getOrderedColorRingtone(activity, ToastUtil.getRequestHeaders(activity));
            if(currentRingtone != null) {
                // The fetched ringtone is saved with status 1 before the list is redrawn.
                currentRingtone.setStatus(1);
                RingtonePrefs.saveColorRingtone(activity, currentRingtone);
                uiHandler.sendEmptyMessage(refreshMessageId);
            }
        }
        else{
            // Message codes 1, 2 and 4 pick the call, message or alarm default, matching the UI
            // cases.
            Ringtone mRingtone = RingManageAdapter.getDefaultRingtone(msg.what, activity);
            if (mRingtone != null) {
                try {
                    // The update returns 0 when no row matched, and then the row is inserted. A
                    // ringtone without a media store id (a plain file) is not recorded.
                    int dbResult = RingtoneDatabase.updateRingtone(activity, mRingtone, Integer.parseInt(mRingtone.getId()), 1);
                    if (dbResult == 0) {
                        RingtoneDatabase.insertRingtone(activity, mRingtone, Integer.parseInt(mRingtone.getId()), 1);
                    }
                } catch (Exception e) {
                }
            }
            // The preference is saved even when no default was found, and the same code is then
            // posted so handleUiMessage redraws that row from the saved value.
            switch (msg.what) {
                case 1:
                    RingtonePrefs.saveCallRingtone(activity, mRingtone);
                    uiHandler.sendEmptyMessage(1);
                    uiHandler.sendEmptyMessage(msg.what);
                    break;
                case 2:
                    RingtonePrefs.saveMessageRingtone(activity, mRingtone);
                    uiHandler.sendEmptyMessage(msg.what);
                    break;
                case 4:
                    RingtonePrefs.saveAlarmRingtone(activity, mRingtone);
                    uiHandler.sendEmptyMessage(msg.what);
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is released with the view, while the broadcast receiver stays registered
        // until onDestroy.
        adapter.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered on the activity in onCreateView, so it is removed from the
        // same activity.
        activity.unregisterReceiver(actionReceiver);
        // The shared fragment is let go with its activity; getInstance builds a new one.
        instance = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
