/*
 * Shows one category of the user's ringtones (downloaded, call, message, alarm or carrier color
 * ringtones), chosen by the "type" argument, and lets the user play, apply or delete them. Work is
 * split between two handlers. handleWorkerMessage runs the database and network calls and posts
 * results to handleUiMessage, which updates ringtoneList, the adapter and the loading, empty and
 * error views. Local categories load through a round trip (worker 1/2/4, then UI 2457, then worker
 * 2457, then UI 1), while color ringtones load from the network through MSG_LOAD_DATA and then
 * MSG_DATA_LOADED. Each Ringtone's play state is kept in step with RingtonePlaybackProxy by a
 * receiver and a listener registered in onActivityCreated and removed in onDestroyView.
 */
package com.zaltatro.ringtone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.android.R;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.module.ringtone.model.ColorRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.adapter.ManageDetailAdapter;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.database.RingtoneDatabase;
import com.zaltatro.ringtone.delegate.DelegateCallbacks;
import com.zaltatro.ringtone.entity.RingtoneBeanCode;
import com.zaltatro.ringtone.request.ResponsePackage;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.request.RingtoneCopyThread;
import com.zaltatro.ringtone.util.CarrierUtil;
import com.zaltatro.ringtone.util.RingtonePrefs;
import com.zaltatro.ringtone.util.RingtoneSettingNotifier;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.LoadingDialog;
import com.zaltatro.ringtone.widget.RingtoneUpgradeDialog;
import com.zaltatro.ringtone.widget.XXListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManageDetailFragment extends RingtoneBaseFragment implements XXListView.PageLoadListener {

	private TextView cancelEditView;
	private LinearLayout bottomLayout;
	private LoadingDialog loadingDialog;
	private RingtoneUpgradeDialog colorDialog;
	private ManageDetailAdapter adapter;
	private XXListView listView;
	private LinearLayout noInternetView;
	private LinearLayout noDataView;
	private View loadingBar;
	private TextView noDataMessage;
	private String ringtoneType = "";

	/**
	 * Backing list handed to the adapter in initViews; local loads append to it, while a color
	 * load replaces the reference with the server's list.
	 */
	private List<Ringtone> ringtoneList = new ArrayList<Ringtone>();

	private final int pageStart = 1;//分页开始的页数
	private final int pageSize = 20;//分页请求每页的请求条的数量

	/**
	 * Returned by hasNextPage; set false after the first color load, so no further page is
	 * requested, and set back to true by the retry click.
	 */
	private boolean hasMore = true;
	/**
	 * Set by the title action and cleared by the cancel view; for color ringtones it decides
	 * whether an item click opens the dialog or plays and applies the ringtone.
	 */
	private boolean editMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ring_activity_meanage_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The type must be read before initViews, which branches on it for texts, title and the
		// initial load message.
		ringtoneType = getArguments().getString("type");
		initViews();
		// Runs after initViews because initViews assigns the views it toggles.
		showLoading();
		IntentFilter file = new IntentFilter();
		file.addAction("com.zaltatro.android.ringtone.load_play");
		file.addAction("com.zaltatro.android.ringtone.load_down");
		registerReceiver(ringtoneStateReceiver, file);
		RingtonePlaybackProxy.addPlayStateListener(playbackListener);
	}

	@Override
	public void onDestroyView() {
		// Playback is released before the main fragment reads the ringtone id, so the id it
		// receives reflects the proxy after release.
		RingtonePlaybackProxy.release();
		if (ringtoneType.equals("type_color_ringtone")
				&& KGRingtoneMainFragment.instance != null) {
			KGRingtoneMainFragment.instance.currentRingId = RingtonePlaybackProxy.getRingtoneId();
			KGRingtoneMainFragment.instance.refreshCurrentRingState();
		}
		// Drops a pending worker message 1 so the database query for the call category does not
		// run after the view is gone.
		workerHandler.removeMessages(1);
		if (ringtoneStateReceiver != null) {
			unregisterReceiver(ringtoneStateReceiver);
		}

		RingtonePlaybackProxy.removePlayStateListener(playbackListener);
		// The adapter is released before super.onDestroyView, while the fragment still holds it.
		adapter.release();
		super.onDestroyView();
	}

	private void initViews() {
		bottomLayout = (LinearLayout) findView(R.id.manage_detail_bottom_part);
		listView = (XXListView) findView(R.id.mListView);
		cancelEditView = (TextView) findView(R.id.isCancelEdit);

		// The adapter gets uiHandler and the same list instance, so appends to ringtoneList in
		// handleUiMessage show up after notifyDataSetChanged.
		adapter = new ManageDetailAdapter(uiHandler, activity,ringtoneList,ringtoneType);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		noInternetView = (LinearLayout) findView(R.id.no_internet_id);
		noDataView = (LinearLayout) findView(R.id.no_data_id);
		noInternetView.setOnClickListener(retryClickListener);
		loadingBar = findView(R.id.loading_bar);
		noDataMessage = (TextView) findView(R.id.ring_no_data_msg);
		// For color ringtones the empty text depends on the carrier code; a code other than "cmm"
		// or "unc" leaves the layout's own text.
		if (ringtoneType.equals("type_color_ringtone")) {
			if (CarrierUtil.getCarrierCode(getHostContext()).equals("cmm")) {
				noDataMessage.setText("您还没有任何彩铃");
			} else if (CarrierUtil.getCarrierCode(getHostContext()).equals("unc")) {
				noDataMessage.setText("您还没有任何炫铃");
			}
		}  else {
			noDataMessage.setText("暂时没有信息");
		}

		setupTitleBar();
	}


	/**
	 * Sets the title and right action per type and sends the first load message for that type;
	 * every type except color ends with an empty-message load on workerHandler.
	 */
	private void setupTitleBar() {
		if (null != ringtoneType) {
			listView.setProggressBarVisible(false);
			String[] name = getResources().getStringArray(R.array.manage_strings);
			initFileManagerPlaceholder();
			enableTitleDelegate();
			getTitleDelegate().setBackVisible(false);
			// For color ringtones the right action enters edit mode: it stops playback and shows
			// the cancel view and the bottom bar.
			if (ringtoneType.equals("type_color_ringtone")) {
				getTitleDelegate().setRight(true);
				getTitleDelegate().setRight(R.drawable.ring_color_del);
				getTitleDelegate().setOnActionClickListener(new DelegateCallbacks.OnActionClickListener() {
					@Override
					public void onActionClick(View v) {
						postWorkerEmptyMessage(12546);
						RingtonePlaybackProxy.stop();
						editMode = true;
						cancelEditView.setVisibility(View.VISIBLE);
						bottomLayout.setVisibility(View.VISIBLE);
						adapter.setEditMode(true);
					}
				});
			} else {
				getTitleDelegate().setRight(R.drawable.ring_color_del);
				getTitleDelegate().setOnActionClickListener(new DelegateCallbacks.OnActionClickListener() {
					@Override
					public void onActionClick(View v) {
						postWorkerEmptyMessage(12546);
						startFragment(KGHelpSettingFragment.class, null);
					}
				});
				getTitleDelegate().setRight(false);
			}

			// Downloaded ringtones skip the query round trip and go straight to worker 2457, whose
			// msg.obj is then null but unused for this type.
			if (ringtoneType.equals("type_down")) {
				getTitleDelegate().setTitle(name[0]);
				workerHandler.sendEmptyMessage(2457);
			}
			// Types call, message and Alarm send 1, 2 and 4, which the worker handles alike by
			// querying all stored ringtones.
			if (ringtoneType.equals("type_call")) {
				getTitleDelegate().setTitle(getResources().getString(R.string.manage_call));
				workerHandler.sendEmptyMessage(1);
			}
			if (ringtoneType.equals("type_message")) {
				getTitleDelegate().setTitle(getResources().getString(R.string.manage_message));
				workerHandler.sendEmptyMessage(2);
			}
			if (ringtoneType.equals("type_Alarm")) {
				getTitleDelegate().setTitle(getResources().getString(R.string.manage_aram));
				workerHandler.sendEmptyMessage(4);
			}
			if (ringtoneType.equals("type_color_ringtone")) {
				if (CarrierUtil.getCarrierCode(getHostContext()).equals("cmm"))
					getTitleDelegate().setTitle(name[1]);
				else if (CarrierUtil.getCarrierCode(getHostContext()).equals("unc")) {
					getTitleDelegate().setTitle("炫铃管理");
				}
				// The cancel view reverses the edit-mode steps of the title action and shows the
				// right action again.
				cancelEditView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						postWorkerEmptyMessage(12546);
						editMode = false;
						cancelEditView.setVisibility(View.GONE);
						bottomLayout.setVisibility(View.GONE);
						getTitleDelegate().setRight(true);
						adapter.setEditMode(false);
					}
				});
				// Color ringtones are the only type wired to the paged list and loaded from the
				// network.
				listView.setOnPageLoadListener(this);
				listView.setPageIndex(pageStart);
				listView.setPageSize(pageSize);
				// Removing first keeps at most one queued MSG_LOAD_DATA if setup runs again.
				workerHandler.removeMessages(MSG_LOAD_DATA);
				workerHandler.sendEmptyMessage(MSG_LOAD_DATA);

			}
			loadingDialog = new LoadingDialog(activity);
		}
	}


	/**
	 * Mirrors play or download state from broadcasts onto the list: the ringtone whose id matches
	 * the broadcast one takes its state, and every other entry is reset to 0.
	 */
	private final BroadcastReceiver ringtoneStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			if (action != null
					&& (arg1.getAction().equals("com.zaltatro.android.ringtone.load_play")
					|| arg1.getAction().equals("com.zaltatro.android.ringtone.load_down"))) {
				Bundle b = arg1.getExtras();
				// The extra's key depends on the action: "load_down" actions read the down_state
				// extra, all others the play_state extra.
				Ringtone p = (Ringtone) b.getSerializable(action.endsWith("load_down") ? "com.zaltatro.android.ringtone.down_state" : "com.zaltatro.android.ringtone.play_state");
				if (p != null) {
					for (Ringtone rt : ringtoneList) {
						if (p.getId().equals(rt.getId())) {
							rt.setPlayState(p.getPlayState());
						} else {
							rt.setPlayState(0);
						}
					}
					adapter.notifyDataSetChanged();
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Starts playback of a ringtone that has an existing local file, or of any ringtone in the
	 * color category; otherwise it shows a "file does not exist" toast. Every branch first resets
	 * all adapter entries to state 0, starts the proxy on a new thread so the click returns at
	 * once, and marks this ringtone with state 2.
	 */
	public void applyRingtone(final Ringtone ringtone) {
		postWorkerEmptyMessage(12545);
		if ((ringtone.getFilePath() != null && new File(ringtone.getFilePath()).exists())
				|| ringtoneType.equals("type_color_ringtone")) {
			// A different data source plays the new ringtone and starts a RingtoneCopyThread with
			// its id and URL.
			if (!RingtonePlaybackProxy.isSameDataSource(ringtone)) {
				for (Ringtone rt : adapter.getRingtones()) {
					rt.setPlayState(0);
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						RingtonePlaybackProxy.playNewRingtone(ringtone);
					}
				}).start();
				ringtone.setPlayState(2);
				adapter.notifyDataSetChanged();
				new RingtoneCopyThread(ringtone.getId(), ringtone.getUrl(), activity).start();
			} else if (RingtonePlaybackProxy.isSameDataSource(ringtone)
					&& (ringtone.getPlayState() != 2 && ringtone.getPlayState() != 1)) {
				for (Ringtone rt : adapter.getRingtones()) {
					rt.setPlayState(0);
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						RingtonePlaybackProxy.playCurrent();
					}
				}).start();
				ringtone.setPlayState(2);
				adapter.notifyDataSetChanged();
				new RingtoneCopyThread(ringtone.getId(), ringtone.getUrl(), activity).start();
			} else if (RingtonePlaybackProxy.isSameDataSource(ringtone)
					&& (ringtone.getPlayState() == 2 || ringtone.getPlayState() == 1)) {
				for (Ringtone rt : adapter.getRingtones()) {
					rt.setPlayState(0);
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						RingtonePlaybackProxy.playNewRingtone(ringtone);
					}
				}).start();
				ringtone.setPlayState(2);
				adapter.notifyDataSetChanged();
			}
		} else {
			ToastUtil.show(activity, "文件不存在，无法使用", Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void handleUiMessage(Message msg) {
		switch (msg.what) {
			case 6553:
				View view = (View) msg.obj;
				if (view != null && view.getTag() != null) {
					Ringtone rt = (Ringtone) view.getTag();
				}
				break;
			// Result of worker 2457 for local types: the list is appended, not swapped in, then
			// the list scrolls to the top. An empty or null list with an empty adapter shows the
			// empty view.
			case 1:
				noInternetView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				loadingBar.setVisibility(View.GONE);
				ArrayList<Ringtone> list = (ArrayList<Ringtone>) msg.obj;
				if (null != list && list.size() > 0) {
					for (int i = 0; i < list.size(); i++)
						ringtoneList.add(list.get(i));
					adapter.notifyDataSetChanged();
					listView.setSelection(0);
				}
				if (adapter.getCount() <= 0) {
					showEmpty();
				} else {
					listView.setProggressBarVisible(false);
				}
				break;
			// End of a delete. It closes the dialog opened by 10649 and toasts msg.obj if present;
			// the single-file delete sends no text, so no toast appears.
			case 10648:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				String res = (String) msg.obj;
				if (null != res && res.length() > 0) {
					showToast(res);
				}
				adapter.notifyDataSetChanged();
				if (adapter.getCount() <= 0) {
					showEmpty();
				} else {
					listView.setProggressBarVisible(false);
				}
				break;
			case 10649:
				if (!loadingDialog.isShowing()) {
					loadingDialog.showWithMessage("正在操作,请稍候...");
				}
				break;
			case 170376:
				adapter.notifyDataSetChanged();
				break;
			case 530:
				syncPlayingStatus(adapter.getRingtones(), adapter);
				break;
			// Color delete failure: closes the dialog and toasts the carrier or error message.
			case 170377:
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				String resFail = (String) msg.obj;
				showToast(resFail);
				break;
			case 2457: {
				// hand the queried list back to the worker to merge it with the stored ringtones
				List<Ringtone> ringtones = (List<Ringtone>) msg.obj;
				Message msgs = workerHandler.obtainMessage();
				msgs.what = 2457;
				msgs.obj = ringtones;
				workerHandler.sendMessage(msgs);
				break;
			}
			// A null obj means getRingInfoList returned nothing and is shown as the network error
			// view. The server list becomes both ringtoneList and the adapter data, and the list
			// is not paged further.
			case MSG_DATA_LOADED:
				if (null != msg.obj && msg.obj instanceof ResponsePackage) {
					ResponsePackage resPackage = (ResponsePackage) msg.obj;
					if (resPackage != null) {
						ringtoneList = (List) resPackage.getRingtones();
						if (resPackage.getRingtones() != null && resPackage.getRingtones().size() > 0) {
							adapter.setData(resPackage.getRingtones(), "type_color_ringtone");
							showList();
						} else {
							showEmpty();
						}
					}
				} else {
					// no internet connection.
					showNetworkError();
				}
				hasMore = false;
				break;

			// msg.arg1 is the adapter position sent with MSG_SET_DEFAULT. On success that ringtone
			// is saved as the current color ringtone and a color_manage_state broadcast is sent; a
			// null result is reported as a network problem.
			case MSG_SET_RESULT:
				loadingDialog.dismiss();
				if (null != msg.obj && msg.obj instanceof RingtoneBeanCode) {
					RingtoneBeanCode mRingtoneBeanCode = (RingtoneBeanCode) msg.obj;
					if (mRingtoneBeanCode.isSuccess()) {
						List<Ringtone> getmColorList = adapter.getRingtones();
						Ringtone orderedColorRingtoneBean = getmColorList.get(msg.arg1);
						ColorRingtone orderColor = Ringtone.toColorRingtone(orderedColorRingtoneBean);
						RingtonePrefs.saveColorRingtone(activity, orderColor);
						adapter.notifyDataSetChanged();
						showToast("设置成功");
						Intent intent = new Intent("com.zaltatro.android.color_manage_state");
						sendBroadcast(intent);
					} else {
						showToast("设置失败");
					}
				} else {
					showToast("请检查网络！");
				}

				break;
			default:
				break;
		}
	}

	@Override
	protected void handleWorkerMessage(Message msg) {
		super.handleWorkerMessage(msg);
		Message msx = uiHandler.obtainMessage();
		switch (msg.what) {
			case 2457: {
				// Waits for the fragment's first start before building the merged list it posts to
				// the UI.
				waitForFragmentFirstStart();
				ArrayList<Ringtone> mAlllist = new ArrayList<Ringtone>();
				ArrayList<Ringtone> list = RingtoneDatabase
						.queryByType(activity, ringtoneType);
				// For call, message and alarm types msg.obj holds the full stored list bounced
				// back by the UI, which is merged ahead of the rows for this type. For type_down
				// only the typed rows plus the made ringtones are used, with null entries skipped.
				if (!ringtoneType.equals("type_down")) {
					ArrayList<Ringtone> list_del = (ArrayList<Ringtone>) msg.obj;
					if (list_del != null)
						mAlllist.addAll(list_del);
				}
				if (list != null) {
					mAlllist.addAll(list);
				}
				ArrayList<Ringtone> rec = RingtoneDatabase
						.getMadeRingtones(activity);
				if (ringtoneType.equals("type_down") && rec != null
						&& rec.size() > 0) {
					for (Ringtone make : rec) {
						if (make != null) {
							mAlllist.add(make);
						}
					}
				}
				Message msgx = uiHandler.obtainMessage();
				msgx.obj = mAlllist;
				msgx.what = 1;
				uiHandler.sendMessage(msgx);
				break;
			}
			case 1:
			case 2:
			case 4:
				try {
					// The query runs here on the worker handler, and its result reaches this
					// handler's 2457 case through the UI handler. An exception only skips the load
					// and leaves the loading view showing.
					List<Ringtone> mLists = RingtoneDatabase.queryRingtones(activity);
					msx.obj = mLists;
					msx.what = 2457;
					uiHandler.sendMessage(msx);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				break;
			// Calls the API to make the ringtone at adapter position arg1 the default color
			// ringtone, and passes the position along so the UI case can look up the same entry.
			case MSG_SET_DEFAULT: {
				int position = msg.arg1;
				List<Ringtone> getmColorList = adapter.getRingtones();
				Ringtone orderedColorRingtoneBean = getmColorList.get(position);
				RingtoneBeanCode setDefaultRingtoneData = new RingtoneApi()
						.setDefaultRingtone(activity, ToastUtil.getRequestHeaders(activity), orderedColorRingtoneBean.getId());
				Message msgsetresult = new Message();
				msgsetresult.what = MSG_SET_RESULT;
				msgsetresult.obj = setDefaultRingtoneData;
				msgsetresult.arg1 = position;
				postUiMessage(msgsetresult);
				break;
			}
			case MSG_LOAD_DATA: {
				// The ring list is requested before waitForFragmentFirstStart, so the network call
				// overlaps the fragment start.
				ResponsePackage orderAllRingtoneData = new RingtoneApi().getRingInfoList(activity, ToastUtil.getRequestHeaders(activity));
				waitForFragmentFirstStart();
				if (orderAllRingtoneData != null) {
					ColorRingtone orderedColorRingtoneData = new ColorRingtone();
					orderedColorRingtoneData = new RingtoneApi().getOrderedColorRingtone(activity, ToastUtil.getRequestHeaders(activity));
					// A valid ordered ringtone is stored with status 1. For carrier "unc" its name
					// and code are taken from the list entry whose id equals its ring id; for
					// example an ordered ring id "A" copies the title and code of the list item
					// with id "A".
					if (orderedColorRingtoneData != null && orderedColorRingtoneData.isValid()) {
						orderedColorRingtoneData.setStatus(1);
						if (CarrierUtil.getCarrierCode(getHostContext()).equals("unc")) {
							for (int i = 0; i < orderAllRingtoneData.getRingtones().size(); i++){
								if (orderAllRingtoneData.getRingtones().get(i).getId().equals( orderedColorRingtoneData.getRingId())){
									orderedColorRingtoneData.setName(orderAllRingtoneData.getRingtones().get(i).getTitle());
									orderedColorRingtoneData.setCode(orderAllRingtoneData.getRingtones().get(i).getCode());
								}
							}
						}

						RingtonePrefs.saveColorRingtone(activity, orderedColorRingtoneData);
					}
					// Both branches post the same message; the UI tells the null case apart by the
					// obj.
					Message msgresult = new Message();
					msgresult.what = MSG_DATA_LOADED;
					msgresult.obj = orderAllRingtoneData;
					postUiMessage(msgresult);
				} else {
					Message msgresult = new Message();
					msgresult.what = MSG_DATA_LOADED;
					msgresult.obj = orderAllRingtoneData;
					postUiMessage(msgresult);
				}
				break;
			}
			case 10649:// 删除
				// Shows the progress dialog first; the 10648 result message is built now and
				// filled as the delete proceeds.
				uiHandler.sendEmptyMessage(10649);
				Message message = uiHandler.obtainMessage();
				message.what = 10648;
				// An arg1 of -100 marks a batch delete of the adapter's selection.
				if (msg.arg1 == -100) {
					// 批量删除
					try {
						HashMap<Integer, Ringtone> selected = adapter.getSelectedRingtones();
						// Selection keys are positions in the list as it stood before the loop.
						// For example, with size 3 and selection {0: A, 2: C}, i runs 0 to 2 and A
						// and C are removed from the list, the database and the made-ringtone
						// table. Removing entries by object leaves the keys still to be checked
						// unaffected.
						int size = ringtoneList.size();
						for (int i = 0; i < size; i++) {
							if (selected.containsKey(i)) {
								Ringtone tone = selected.get(i);
								if (tone != null) {
									if(tone.getFilePath() != null){
										adapter.removeSelected(i);
										ringtoneList.remove(tone);
										RingtoneDatabase.deleteByPath(activity, tone.getFilePath());
										RingtoneDatabase.deleteMadeByPath(activity, tone.getFilePath());
										RingtoneDatabase.deleteRingtone(activity,tone);
										Ringtone alarm = RingtonePrefs.getAlarmRingtone(activity);
										Ringtone mess = RingtonePrefs.getMessageRingtone(activity);
										Ringtone call = RingtonePrefs.getCallRingtone(activity);
										// A deleted ringtone that is also the saved alarm, message
										// or call ringtone clears that slot, so no setting points
										// at a removed file.
										if (null != alarm && alarm.getId().length() > 0 && alarm.getId().equals(tone.getId()))
											RingtonePrefs.saveAlarmRingtone(activity, null);
										if (null != mess && mess.getId().length() > 0 && mess.getId().equals(tone.getId()))
											RingtonePrefs.saveMessageRingtone(activity, null);
										if (null != call && call.getId().length() > 0 && call.getId().equals(tone.getId()))
											RingtonePrefs.saveCallRingtone(activity, null);
									}
								}
							}
						}
						Intent intent = new Intent("com.zaltatro.android.ring.manage_notify");
						activity.sendBroadcast(intent);
						Intent intentre = new Intent("com.zaltatro.android.ring.manage_notifys");
						activity.sendBroadcast(intentre);
						message.obj = getResources().getString(R.string.delete_success);
						message.arg1 = -100;
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception turns the result into the delete_fail text plus the
						// exception message, but entries removed before it stay removed.
						message.obj = getResources().getString(R.string.delete_fail) + e.getLocalizedMessage();
					}
					uiHandler.sendMessage(message);
				} else {
					if (ringtoneType.equals("type_color_ringtone")) {
						Ringtone ringtone = (Ringtone) msg.obj;
						if (null != ringtone) {
							try {
								// Color ringtones are deleted on the carrier server. A null result
								// or a code other than "000000" posts 170377 and returns before
								// the 10648 message, so the list stays unchanged.
								RingtoneBeanCode ringtoneBeanCode = new RingtoneApi().deleteColorRingtone(ringtone.getId(), activity, ToastUtil.getRequestHeaders(activity));
								if (null == ringtoneBeanCode) {
									message.obj = getResources().getString(R.string.no_intent);
									message.what = 170377;
									postUiMessage(message);
									return;
								}
								String resCode = ringtoneBeanCode.getCode();
								ringtoneBeanCode.getMessage();
								if (!resCode.equals("000000")) {
									message.obj = ringtoneBeanCode.getMessage();
									message.what = 170377;
									postUiMessage(message);
									return;
								}
								message.obj = getResources().getString(R.string.delete_ringtone_success);

								List<Ringtone> mList = adapter.getRingtones();
								Ringtone ring = (Ringtone) msg.obj;
								if (null != mList && ring != null) {
									if (ring != null) {
										// If the deleted ringtone is the saved current color
										// ringtone, matched by code, the saved one is cleared and
										// a broadcast tells other screens.
										ColorRingtone currentColorRingtone = RingtonePrefs.getColorRingtone(activity);
										if (currentColorRingtone != null && currentColorRingtone.getCode() != null
												&& currentColorRingtone.getCode().equals(ring.getCode())) {
											RingtonePrefs.saveColorRingtone(activity, null);
											Intent intent = new Intent("com.zaltatro.android.manager_default_color_message");
											sendBroadcast(intent);
										}
									}
									mList.remove(ring);
								}
							} catch (Exception e) {
								e.printStackTrace();
								message.obj = getResources().getString(R.string.delete_ringtone_ero);
								message.what = 170377;
								postUiMessage(message);
								return;
							}
						}
					} else {
						Ringtone ringtone = (Ringtone) msg.obj;
						// A local delete needs a non-empty file path; without one nothing is
						// removed, but 10648 is still sent so the dialog closes.
						if (null != ringtone && ringtone.getFilePath() != null && ringtone.getFilePath().length() > 0) {
							RingtoneDatabase.deleteByPath(activity, ringtone.getFilePath());
							ringtoneList.remove(ringtone);
							// The returned count is only logged.
							int i = RingtoneDatabase.deleteRingtone(activity, ringtone);
							Logger.debug("lc","删除地几条："+i);
							Ringtone alarmTone = RingtonePrefs.getAlarmRingtone(activity);
							if (null != alarmTone && ringtone.getId() != null && ringtone.getId().equals(alarmTone.getId())) {
								RingtonePrefs.saveAlarmRingtone(activity, null);
							}
							Ringtone callTone = RingtonePrefs.getCallRingtone(activity);
							if (callTone != null && ringtone.getId() != null && ringtone.getId().equals(callTone.getId())) {
								RingtonePrefs.saveCallRingtone(activity, null);
							}
							Ringtone messageTone = RingtonePrefs.getMessageRingtone(activity);
							if (messageTone != null && ringtone.getId() != null && ringtone.getId().equals(messageTone.getId())) {
								RingtonePrefs.saveMessageRingtone(activity, null);
							}
							Intent intent = new Intent("com.zaltatro.android.ring.manage_notify");
							activity.sendBroadcast(intent);
							Intent intentre = new Intent("com.zaltatro.android.ring.manage_notifys");
							activity.sendBroadcast(intentre);
						}
					}
					uiHandler.sendMessage(message);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onPageLoad(int pageSize, int pageIndex) {

	}

	@Override
	public boolean hasNextPage() {
		// Stays false after the first color load, so the list asks for no second page; only the
		// retry click sets it back to true.
		return hasMore;
	}

	/**
	 * For color ringtones this replaces the edit-mode listener set in setupTitleBar, so until
	 * showList runs the title action only posts 12546.
	 */
	private void showLoading() {
		noInternetView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
		noDataView.setVisibility(View.GONE);
		if (ringtoneType.equals("type_color_ringtone")) {
			getTitleDelegate().setOnActionClickListener(new DelegateCallbacks.OnActionClickListener() {
				@Override
				public void onActionClick(View v) {
					postWorkerEmptyMessage(12546);
				}
			});
		}
	}

	/**
	 * Shown only from MSG_DATA_LOADED with a null result; its view's click runs
	 * retryClickListener.
	 */
	private void showNetworkError() {
		noInternetView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		noDataView.setVisibility(View.GONE);
		getTitleDelegate().setOnActionClickListener(new DelegateCallbacks.OnActionClickListener() {
			@Override
			public void onActionClick(View v) {
				postWorkerEmptyMessage(12546);
			}
		});
	}

	/**
	 * Restores the title action to enter edit mode, and unlike the setup version it also hides the
	 * right action while editing.
	 */
	private void showList() {
		noInternetView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		noDataView.setVisibility(View.GONE);
		getTitleDelegate().setOnActionClickListener(new DelegateCallbacks.OnActionClickListener() {
			@Override
			public void onActionClick(View v) {
				postWorkerEmptyMessage(12546);
				RingtonePlaybackProxy.stop();
				editMode = true;
				cancelEditView.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				getTitleDelegate().setRight(false);
				adapter.setEditMode(true);
			}
		});
	}

	private void showEmpty() {
		noInternetView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
		noDataView.setVisibility(View.VISIBLE);
		getTitleDelegate().setRight(false);
	}


	/**
	 * Ignores clicks beyond ringtoneList or on rows without a view holder.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView <?> adapterView, View view, final int i, long l) {
			postWorkerEmptyMessage(12546);
			ManageDetailAdapter.ManageDetailViewHolder holder = (ManageDetailAdapter.ManageDetailViewHolder) view.getTag();
				if (ringtoneList == null || i >= ringtoneList.size() || null == holder) {
					return;
				}
				// Call, message and alarm types set exactly one of the three flags on the clicked
				// ringtone, save it as the last ringtone and apply it asynchronously. They then
				// fall through to the else branch below, which also plays it.
				if ("type_call".equals(ringtoneType)) {
					postWorkerEmptyMessage(12547);
					holder.ringtone.setCall(true);
					holder.ringtone.setAlarm(false);
					holder.ringtone.setSms(false);
					RingtonePrefs.saveLastRingtone(activity, holder.ringtone);
					RingtoneSettingNotifier.applySettingAsync(uiHandler, activity, holder.ringtone);
				}
				if ("type_message".equals(ringtoneType)) {
					postWorkerEmptyMessage(12547);
					holder.ringtone.setCall(false);
					holder.ringtone.setAlarm(false);
					holder.ringtone.setSms(true);
					RingtonePrefs.saveLastRingtone(activity, holder.ringtone);
					RingtoneSettingNotifier.applySettingAsync(uiHandler, activity, holder.ringtone);
				}
				if ("type_Alarm".equals(ringtoneType)) {
					postWorkerEmptyMessage(12547);
					holder.ringtone.setCall(false);
					holder.ringtone.setAlarm(true);
					holder.ringtone.setSms(false);
					RingtonePrefs.saveLastRingtone(activity, holder.ringtone);
					RingtoneSettingNotifier.applySettingAsync(uiHandler, activity, holder.ringtone);
				}
				// This is true only for color ringtones in edit mode. Then the clicked ringtone is
				// shown in one reused dialog built with workerHandler and the position of the
				// first click, and that dialog is dismissed and shown again to refresh it.
				if (ringtoneType.equals("type_color_ringtone")
						&& (!ringtoneType.equals("type_color_ringtone") || editMode)) {
					if (ringtoneType.equals("type_color_ringtone") && editMode) {
						if (null == colorDialog) {
							colorDialog = new RingtoneUpgradeDialog(activity,
									"type_color_ringtone",
									workerHandler, i);
						}
						colorDialog.setData(holder.ringtone);
						if (colorDialog.isShowing()) {
							colorDialog.dismiss();
						}
						colorDialog.show();
					}
				} else {
					applyRingtone(holder.ringtone);
					if (ringtoneType.equals("type_color_ringtone")) {

						Message msg = Message.obtain();
						msg.what = MSG_SET_DEFAULT;
						msg.arg1 = i;
						postWorkerMessage(msg);
					}
					adapter.notifyDataSetChanged();
				}

		}
	};

	/**
	 * Message codes 11 to 14 drive the color ringtone load and the set-default request; they
	 * differ from the numeric codes used elsewhere in both handlers.
	 */
	private final int MSG_LOAD_DATA = 11;
	private final int MSG_DATA_LOADED = 12;
	private final int MSG_SET_DEFAULT = 13;
	private final int MSG_SET_RESULT = 14;
	/**
	 * Retry after a network error: it re-enables paging, shows the loading view and reloads the
	 * color ringtones.
	 */
	private final View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			postWorkerEmptyMessage(12546);
			hasMore = true;
			showLoading();
			postWorkerEmptyMessage(MSG_LOAD_DATA);
		}
	};
	
}
