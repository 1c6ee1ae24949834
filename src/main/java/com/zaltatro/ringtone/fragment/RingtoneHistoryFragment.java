/*
 * Shows the ringtone history from StatisBuilder as a list of packs, each holding a call, an SMS
 * and an alarm ringtone whose play states are kept in step with RingtonePlaybackProxy. initViews
 * builds the adapter behind a loading bar, registers a history-changed receiver and a play-state
 * listener, then sends worker message 4097. The worker waits for the fragment's first start and
 * hands 4097 back to the UI handler, which attaches the adapter and swaps the loading bar for the
 * list. Broadcasts and status message 530 both end in updateRingtoneStatus, and screenOn carries
 * the screen state from onPause to the next onResume.
 */
package com.zaltatro.ringtone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zaltatro.android.R;
import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.module.ringtone.StatisBuilder;
import com.zaltatro.common.module.ringtone.model.PackRingtone;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.ringtone.adapter.PackRingtoneAdapter;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.widget.XXListView;

import java.util.List;

public class RingtoneHistoryFragment extends RingtoneBaseFragment {
	private PackRingtoneAdapter adapter;
	private XXListView listView;
	private View loadingBar;
	private RelativeLayout titleBar;
	/**
	 * Screen state captured in onPause; when false, the next onResume skips reconciling play
	 * states and only sets it back to true.
	 */
	private boolean screenOn = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ring_classify_pack_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter and views that the message handlers, onResume and onDestroyView use are
		// created only in initViews.
		if (isAdded())
			initViews();
		initTitleBar();
	}

	private void initTitleBar() {
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle("铃声记录");
		getTitleDelegate().setBackVisible(false);
	}

	@Override
	protected void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
			// ringtone history changed
			case 1:
				// Replaces the adapter's data with a fresh history read, then reapplies the
				// current player state so the playing item keeps its mark.
				adapter.setPackRingtones(StatisBuilder.getHistoryRingtones());
				updateRingtoneStatus();
				break;
			case 530:
				updateRingtoneStatus();
				break;
			// initial load finished
			case 4097:
				// The adapter is attached only here, after the worker has waited for the first
				// start, so the list stays hidden behind the loading bar until then.
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);
				loadingBar.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	@Override
	protected void handleWorkerMessage(Message msg) {
		super.handleWorkerMessage(msg);
		switch (msg.what) {
			case 4097:
				// Blocks the worker handler until the fragment has started once; only then is the
				// UI step posted.
				waitForFragmentFirstStart();
				postUiEmptyMessage(4097);
				break;
		}
	}

	private void initViews() {
		if (isAdded()) {
			fromClassify = getArguments().getBoolean("isFromRingtoneClassify");
		}
		// Built from the history as it is at this moment; later changes arrive through the
		// receiver as message 1.
		adapter = new PackRingtoneAdapter(activity, StatisBuilder.getHistoryRingtones());

		titleBar = (RelativeLayout) findView(R.id.common_title_bar);
		titleBar.setVisibility(View.VISIBLE);
		loadingBar = findView(R.id.loading_bar);
		listView = (XXListView) findView(R.id.besthot_listview);
		listView.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zaltatro.android.ringtone_history_changed");
		// Registered on the activity, so the unregister in onDestroyView goes through the activity
		// as well.
		activity.registerReceiver(receiver, filter);

		RingtonePlaybackProxy.addPlayStateListener(playbackListener);
		postWorkerEmptyMessage(4097);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		RingtonePlaybackProxy.release();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
		RingtonePlaybackProxy.removePlayStateListener(playbackListener);
		adapter.release();
		super.onDestroyView();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Calls handleUiMessage directly instead of posting it, so message 1 is handled on the
			// thread that delivers the broadcast.
			Message msg = Message.obtain();
			msg.what = 1;
			RingtoneHistoryFragment.this.handleUiMessage(msg);
		}
	};

	private void updateRingtoneStatus() {
		List<PackRingtone> data = adapter.getPackRingtones();
		String ringPlayId = RingtonePlaybackProxy.getRingtoneId();
		int ringPlayStatus = RingtonePlaybackProxy.getPlayStatus();
		Logger.debug("kgringPalyer", "KGRingtonePlaybackServiceUtil.getRingtonePlayStatus()" + ringPlayStatus);
		// map the player's states to the list's play states
		if (ringPlayStatus == 3) {
			// Example: a player status of 3 becomes 1 and 8 becomes 2; any other status is used
			// unchanged.
			ringPlayStatus = 1;
		} else if (ringPlayStatus == 8) {
			ringPlayStatus = 2;
		}
		// Every slot whose id differs from the playing id, or every slot when nothing plays, is
		// reset to 0. A null pack is skipped.
		for (PackRingtone packRingtone : data) {
			if (packRingtone == null)
				continue;
			if (ringPlayId != null && ringPlayId.equals(packRingtone.getCallRingtone().getId())) {
				// If the matching slot already shows 2 and the mapped status is also 2, the method
				// returns at once: slots and packs after it keep their old states and
				// notifyDataSetChanged is not called.
				if (packRingtone.getCallRingtone().getPlayState() == 2 && ringPlayStatus == 2)
					return;
				packRingtone.getCallRingtone().setPlayState(ringPlayStatus);
			} else
				packRingtone.getCallRingtone().setPlayState(0);

			if (ringPlayId != null && ringPlayId.equals(packRingtone.getSmsRingtone().getId())) {
				if (packRingtone.getSmsRingtone().getPlayState() == 2 && ringPlayStatus == 2)
					return;
				packRingtone.getSmsRingtone().setPlayState(ringPlayStatus);
			} else
				packRingtone.getSmsRingtone().setPlayState(0);

			if (ringPlayId != null && ringPlayId.equals(packRingtone.getAlarmRingtone().getId())) {
				if (packRingtone.getAlarmRingtone().getPlayState() == 2 && ringPlayStatus == 2)
					return;
				packRingtone.getAlarmRingtone().setPlayState(ringPlayStatus);
			} else
				packRingtone.getAlarmRingtone().setPlayState(0);
		}
		// An empty list is not refreshed.
		if (adapter != null && adapter.getCount() > 0)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (screenOn) {
			// Finds the first pack whose call, SMS or alarm slot, checked in that order, has the
			// playing id; currentRing stays null when none matches.
			if (RingtonePlaybackProxy.getRingtoneId() != null) {
				String currentRingId = RingtonePlaybackProxy.getRingtoneId();
				List<PackRingtone> data = adapter.getPackRingtones();
				Ringtone currentRing = null;
				for (PackRingtone packRingtone : data) {
					if (currentRingId.equals(packRingtone.getCallRingtone().getId())) {
						currentRing = packRingtone.getCallRingtone();
						break;
					} else if (currentRingId.equals(packRingtone.getSmsRingtone().getId())) {
						currentRing = packRingtone.getSmsRingtone();
						break;
					} else if (currentRingId.equals(packRingtone.getAlarmRingtone().getId())) {
						currentRing = packRingtone.getAlarmRingtone();
						break;
					}
				}
				// When the proxy reports the same data source, every state is reset and the found
				// ringtone alone is set to 6; otherwise the found ringtone is set back to 0.
				if (RingtonePlaybackProxy.isSameDataSource(currentRing)) {
					adapter.resetRingtoneStates();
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
	protected void onSkinColorChanged() {
		super.onSkinColorChanged();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		// pause is called only when the fragment pauses with the screen on; with the screen off it
		// is not called and the flag makes onResume leave the states alone.
		screenOn = pm.isScreenOn();
		
		if (screenOn) {
			RingtonePlaybackProxy.pause();
		}
	}

}
