/*
 * Shows a list of downloaded ringtones together with made ringtones whose files still exist, and
 * lets the user delete them. Loading and deleting run on workerHandler, and the results go to
 * uiHandler as messages: a load sends requestRefresh with the merged list, and a delete sends
 * 10640 to show a progress dialog and later 10641 with a result text, which triggers a reload. A
 * broadcast receiver, registered in onActivityCreated and unregistered in onDestroyView, keeps
 * each row's play and download state in step with other components. onPause and onResume use the
 * screenOn flag to decide whether to pause playback and later restore the playing row.
 */
package com.zaltatro.ringtone.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.widget.TextView;

import com.zaltatro.android.R;
import com.zaltatro.common.utils.DeviceInfo;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.adapter.RingtoneAdapter;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.download.DownloadManager;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.entity.RingtoneListResponse;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.XXListView;
import com.zaltatro.ringtone.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the page-load callbacks for its own list view; hasNextPage always returns false, so the
 * whole list is one page.
 */
public class KGRingtoneDownloadFragment extends RingtoneBaseFragment implements XXListView.PageLoadListener 
{
	private XXListView listView;
	private RingtoneAdapter adapter;
	private LoadingDialog progressDialog;
	private LinearLayout noInternetLayout;
	private LinearLayout noDataLayout;
	private LinearLayout settingLayout;
	private View loadingBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.ring_activity_db, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		initTitleBar();
		listView = (XXListView) findView(R.id.topic_rintone_listview);
		// The fragment's ringtones list is handed to the adapter here, and the refresh case
		// refills that same list after adapter.clearRingtones().
		adapter = new RingtoneAdapter(getActivity(), uiHandler, workerHandler, ringtones);
		adapter.setListView(listView);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		noInternetLayout = (LinearLayout) findView(R.id.no_internet_id);
		noDataLayout = (LinearLayout) findView(R.id.no_data_id);
		this.networkStateLayer = (RelativeLayout) findView(R.id.ringtone_layer_network_state);
		settingLayout = (LinearLayout) findView(R.id.setting_ll);
		loadingBar = findView(R.id.loading_bar);
		this.noDataMsgView = (TextView) findView(R.id.ring_no_data_msg);
		noDataMsgView.setText("暂时没有信息");
		checkNetwork(activity);
		// Hides the list and shows the loading bar until the first requestRefresh result arrives
		// on uiHandler.
		showLoading();
		progressDialog = new LoadingDialog(activity);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaltatro.android.check_network_state");
		filter.addAction("com.zaltatro.android.ringtone.load_play");
		filter.addAction("com.zaltatro.android.ringtone.load_down");
		filter.addAction("com.zaltatro.android.music.listchanged");
		// The matching unregisterReceiver call is in onDestroyView, so a receiver is registered
		// for each created view.
		activity.registerReceiver(receiver, filter);
		RingtonePlaybackProxy.addPlayStateListener(playbackListener);
		initListView();
	}

	private void initListView()
	{
		listView.setProggressBarVisible(true);
		listView.setOnPageLoadListener(this);
		listView.setPageSize(pageSize);
		// pageIndex is stored, but requestLoad reads the full database lists whatever the index
		// is.
		listView.setPageIndex(pageIndex);
		openSysSettingView = (TextView) findView(R.id.ring_open_sys_setting);
		openSysSettingView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				postWorkerEmptyMessage(12546);
				try
				{
					Intent intent = new Intent("/");
					ComponentName cm = new ComponentName("com.android.settings", "com.android.settings.SoundSettings");
					intent.setComponent(cm);
					intent.setAction(Intent.ACTION_VIEW);
					// Any exception from a device without this settings screen is swallowed, so
					// the fragment stays as it was.
					startActivityForResult(intent, 0);
				}
				catch (Exception e)
				{
				}
			}
		});
		// Starts the first load on the worker thread; its result comes back as requestRefresh.
		workerHandler.sendEmptyMessage(requestLoad);
	}

	@Override
	protected void handleUiMessage(Message msg)
	{
		switch (msg.what)
		{
		case 530:
			// Resyncs the rows' play markers with the adapter's current list.
			syncPlayingStatus(adapter.getRingtones(), adapter);
			break;
		case requestRefresh:
			if ((msg != null) && ((msg.obj instanceof RingtoneListResponse)))
			{
				RingtoneListResponse ringtoneResponse = (RingtoneListResponse) msg.obj;
				listView.setProggressBarVisible(false);
				// Runs the clear and refill in one message so the adapter never shows half of the
				// old list mixed with the new one.
				adapter.clearRingtones();
				List<Ringtone> ringtoneList = ringtoneResponse.getRingtones();
				if ((ringtoneList != null) && (ringtoneList.size() > 0))
				{
					showList();
					for (Ringtone ring : ringtoneResponse.getRingtones())
					{
						ringtones.add(ring);
					}
					listView.setSelection(0);
				}
				else
				{
					// showList runs before showEmpty so the settings layout stays visible while
					// the list itself is hidden and the empty message shows.
					showList();
					showEmpty();
				}
				adapter.clearSelections();
				adapter.notifyDataSetChanged();
			}
			break;
		case 10640:
			// Sent at the start of deleteRingtone; the isShowing check stops a second delete from
			// stacking dialogs.
			if (!progressDialog.isShowing())
			{
				progressDialog.showWithMessage("正在操作,请稍候...");
			}
			break;
		case 10641:
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			String res = (String) msg.obj;
			if ((res != null) && (res.length() > 0))
			{
				ToastUtil.show(activity, res, 0);
			}
			// Reloads from the database after each delete. The emptiness check below uses the
			// adapter count as it is before that reload arrives.
			postWorkerEmptyMessage(requestLoad);
			if (adapter.getCount() <= 0)
			{
				showEmpty();
			}
			else
			{
				listView.setProggressBarVisible(false);
			}
			break;
		case 10642:
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	@Override
	protected void handleWorkerMessage(Message msg)
	{
		// The base class handles its own message codes first; this switch only adds the delete and
		// load cases.
		super.handleWorkerMessage(msg);
		switch (msg.what)
		{
		case 10649:
			deleteRingtone(msg.obj);
			break;
		case requestLoad:
			try
			{
				RingtoneListResponse ringResponse = new RingtoneListResponse();
				// Merges downloads first, then made ringtones. For example, 3 downloads and 2 made
				// ringtones, one of whose file is gone, give 4 rows in that order.
				ArrayList<Ringtone> mAlllist=new ArrayList<Ringtone>();
				ArrayList<Ringtone> list = null;
				list = RingtoneDatabase.getDownloadRingtones(activity);
				
				if(list!=null){
					mAlllist.addAll(list);
				}
				List<Ringtone>  rec = RingtoneDatabase.getMadeRingtones(activity);
				if (rec != null && rec.size() > 0) {
					for (Ringtone ringtone : rec) {
						// only made ringtones whose file is still present
						if (DeviceInfo.fileExists(ringtone.getFilePath())) {
							mAlllist.add(ringtone);
						}
					}
				}
				ringResponse.setRingtones(mAlllist);
				Message msgresult = new Message();
				msgresult.what = requestRefresh;
				msgresult.obj = ringResponse;
				// Drops any refresh still queued, so only the newest result is applied.
				uiHandler.removeMessages(requestRefresh);
				// The result is posted only after this base method returns, so a worker can hold a
				// finished load until then.
				waitForFragmentFirstStart();
				uiHandler.sendMessage(msgresult);
			}
			catch (Exception e)
			{
				// On an exception no refresh is sent, and the list keeps its previous or loading
				// state.
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the worker thread. The reply message is obtained before the try block so that both
	 * the success path and the failure path send one 10641 with a text.
	 */
	private void deleteRingtone(Object oRingtone)
	{
		uiHandler.sendEmptyMessage(10640);
		Message message = uiHandler.obtainMessage();
		try
		{
			message.what = 10641;
			final Ringtone tone = (Ringtone) oRingtone;
			// A ringtone without a file path skips the database and preference cleanup. Its
			// download task is still removed, and both broadcasts are still sent.
			if ((tone != null) && (tone.getFilePath() != null))
			{
				// The list is the adapter's, so the row leaves it on the UI thread.
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						ringtones.remove(tone);
						adapter.notifyDataSetChanged();
					}
				});
				RingtoneDatabase.deleteByPath(activity, tone.getFilePath());
				RingtoneDatabase.deleteMadeByPath(activity, tone.getFilePath());
				RingtoneDatabase.deleteRingtone(activity,tone);
				Ringtone alarm = RingtonePrefs.getAlarmRingtone(activity);
				Ringtone mess = RingtonePrefs.getMessageRingtone(activity);
				Ringtone call = RingtonePrefs.getCallRingtone(activity);
				// The length check means an empty stored id never matches. A matching alarm,
				// message or call selection is cleared to null.
				if ((alarm != null) && (alarm.getId().length() > 0) && (alarm.getId().equals(tone.getId())))
				{
					RingtonePrefs.saveAlarmRingtone(activity, null);
				}
				if ((mess != null) && (mess.getId().length() > 0) && (mess.getId().equals(tone.getId())))
				{
					RingtonePrefs.saveMessageRingtone(activity, null);
				}
				if ((call != null) && (call.getId().length() > 0) && (call.getId().equals(tone.getId())))
				{
					RingtonePrefs.saveCallRingtone(activity, null);
				}
				// The last-used selections are checked the same way, so the deleted ringtone's id
				// is left in none of the six stored slots.
				Ringtone alarmLast = RingtonePrefs.getLastAlarmRingtone(activity);
				Ringtone messLast = RingtonePrefs.getLastMessageRingtone(activity);
				Ringtone callLast = RingtonePrefs.getLastCallRingtone(activity);
				if ((alarmLast != null) && (alarmLast.getId().length() > 0) && (alarmLast.getId().equals(tone.getId())))
				{
					RingtonePrefs.saveLastAlarmRingtone(activity, null);
				}
				if ((messLast != null) && (messLast.getId().length() > 0) && (messLast.getId().equals(tone.getId())))
				{
					RingtonePrefs.saveLastMessageRingtone(activity, null);
				}
				if ((callLast != null) && (callLast.getId().length() > 0) && (callLast.getId().equals(tone.getId())))
				{
					RingtonePrefs.saveLastCallRingtone(activity, null);
				}
			}
			if(tone!=null){
				DownloadManager.removeTask(tone.getId());
			}
			// Two broadcasts are sent, so receivers of either action can refresh after a delete.
			activity.sendBroadcast(new Intent("com.zaltatro.android.ring.manage_notify"));
			activity.sendBroadcast(new Intent("com.zaltatro.android.ring.manage_notifys"));
			message.obj = getResources().getString(R.string.delete_success);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The failure text joins the resource string with the exception's localized message.
			// The UI shows it as a toast.
			message.obj = getResources().getString(R.string.delete_fail) + e.getLocalizedMessage();
		}
		uiHandler.sendMessage(message);
	}

	private Ringtone pendingRingtone = null;
	/**
	 * Loading state: the list and the no-internet view are hidden while the loading bar shows.
	 */
	private void showLoading()
	{
		noInternetLayout.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	private void showList()
	{
		noInternetLayout.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		settingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Also hides the title bar's right button, because an empty list has nothing for it to act on.
	 */
	private void showEmpty()
	{
		listView.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.VISIBLE);
		getTitleDelegate().setRight(false);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ((action != null) && (intent.getAction().equals("com.zaltatro.android.check_network_state")))
			{
				boolean setNetworkState = checkNetwork(context);
				// Reloads only when the network check passes and the list is still empty. Removing
				// queued loads first leaves at most one requestLoad pending.
				if ((setNetworkState) && (adapter.getCount() <= 0))
				{
					showLoading();
					listView.setProggressBarVisible(true);
					workerHandler.removeMessages(requestLoad);
					workerHandler.sendEmptyMessage(requestLoad);
				}
			}
			if ((action != null) && (intent.getAction().equals("com.zaltatro.android.ringtone.load_play")))
			{
				Bundle extras = intent.getExtras();
				Ringtone ringtoneState = (Ringtone) extras.getSerializable("com.zaltatro.android.ringtone.play_state");
				if (ringtoneState != null)
				{
					List<Ringtone> data = adapter.getRingtones();
					// The row whose id matches takes the broadcast play state, and every other row
					// is reset to 0. So one broadcast leaves only rows with that id marked.
					for (Ringtone ringtone : data)
					{
						if (ringtoneState.getId().equals(ringtone.getId()))
							ringtone.setPlayState(ringtoneState.getPlayState());
						else
							ringtone.setPlayState(0);
					}
					adapter.notifyDataSetChanged();
				}
			}
			if ((action != null) && (intent.getAction().equals("com.zaltatro.android.ringtone.load_down")))
			{
				Bundle extras = intent.getExtras();
				Ringtone ringtoneState = (Ringtone) extras.getSerializable("com.zaltatro.android.ringtone.down_state");
				if (ringtoneState != null)
				{
					List<Ringtone> data = adapter.getRingtones();
					for (Ringtone ringtone : data)
					{
						// Only the first row with the matching id is updated before the loop
						// breaks. A failed state also shows a toast.
						if (ringtoneState.getId().equals(ringtone.getId()))
						{
							ringtone.setDownloadState(ringtoneState.getDownloadState());
							if (ringtoneState.getDownloadState() == DownloadManager.STATE_FAILED)
								ToastUtil.show(activity, activity.getString(R.string.music_cache_failed), 0);
							break;
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
			if ((action != null) && (intent.getAction().equals("com.zaltatro.android.music.listchanged")))
			{
				adapter.notifyDataSetChanged();
			}
		}
	};
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Used as message codes on both handlers. requestLoad goes to workerHandler and requestRefresh
	 * to uiHandler.
	 */
	private final int requestLoad = 1;
	private final int requestRefresh = 2;
	private ArrayList<Ringtone> ringtones = new ArrayList<Ringtone>();
	private TextView noDataMsgView;
	private View openSysSettingView;

	@Override
	public void onPageLoad(int pageSize, int pageIndex)
	{
		// The new index is recorded, but the load still reads every stored ringtone.
		this.pageIndex = pageIndex;
		listView.setProggressBarVisible(true);
		workerHandler.sendEmptyMessage(requestLoad);
	}

	@Override
	public boolean hasNextPage()
	{
		return false;
	}

	private void initTitleBar()
	{
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle("下载管理");
		getTitleDelegate().setRight(false);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Playback is released before the main fragment copies the proxy's current id and
		// refreshes its own ring state.
		RingtonePlaybackProxy.release();
		if (KGRingtoneMainFragment.instance != null)
		{
			KGRingtoneMainFragment.instance.currentRingId = RingtonePlaybackProxy.getRingtoneId();
			KGRingtoneMainFragment.instance.refreshCurrentRingState();
		}
		if (receiver != null)
		{
			activity.unregisterReceiver(receiver);
		}
		RingtonePlaybackProxy.removePlayStateListener(playbackListener);
	}

	/**
	 * Records whether the last onPause happened with the screen on. When it did not, onPause skips
	 * the playback pause and the next onResume skips one resync.
	 */
	private boolean screenOn = true;

	@Override
	public void onPause()
	{
		super.onPause();
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// If the pause came from the screen turning off, playback is left running.
		screenOn = pm.isScreenOn();
		if (screenOn)
		{
			RingtonePlaybackProxy.pause();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (screenOn)
		{
			if (RingtonePlaybackProxy.getRingtoneId() != null)
			{
				String currentRingId = RingtonePlaybackProxy.getRingtoneId();
				List<Ringtone> data = adapter.getRingtones();
				Ringtone currentRing = null;
				for (Ringtone ringtone : data)
				{
					if (currentRingId.equals(ringtone.getId()))
					{
						currentRing = ringtone;
						break;
					}
				}
				// isSameDataSource is called even when no row matched, so currentRing may be null
				// here.
				if (RingtonePlaybackProxy.isSameDataSource(currentRing))
				{
					// If the proxy still holds this ringtone's source, every row is cleared and
					// only that row gets state 6. Otherwise the matched row falls back to 0.
					adapter.clearPlayingStates();
					if (currentRing != null)
					{
						currentRing.setPlayState(6);
						adapter.notifyDataSetChanged();
					}
				}
				else if (currentRing != null)
				{
					currentRing.setPlayState(0);
					adapter.notifyDataSetChanged();
				}
			}
		}
		else
		{
			// Resets the flag after one screen-off pause, so the next resume resyncs again.
			screenOn = true;
		}
	}
}
