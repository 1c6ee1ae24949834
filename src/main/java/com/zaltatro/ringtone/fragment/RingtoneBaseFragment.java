/*
 * Provides subclasses with two handlers: uiHandler on the main thread calls handleUiMessage, and a
 * WorkerHandler on its own HandlerThread calls handleWorkerMessage. Blocking work posted with
 * postWorkerEmptyMessage therefore runs off the main thread and reports back through
 * postUiMessage. Both handlers are created in onActivityCreated. Before that, worker posts are
 * dropped and UI posts find a null handler. It also provides a shared network-layer toggle,
 * playback callbacks that post 530, and a play-state sync helper.
 */
package com.zaltatro.ringtone.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zaltatro.common.utils.Logger;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.service.playback.IPlaybackCallback.PlaybackCallbackStub;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.delegate.DelegateFragment;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.recevier.HomeKeyEventBroadCastReceiver;
import com.zaltatro.ringtone.util.ToastUtil;

import java.util.List;

public class RingtoneBaseFragment extends DelegateFragment {

	protected Activity activity;

	protected Handler uiHandler;
	protected HandlerThread workerThread;
	protected WorkerHandler workerHandler;

	protected int categoryType;
	protected int categoryId;
	protected String searchText;
	protected String chartName;
	protected boolean fromClassify;

	/**
	 * Runs on workerThread and forwards every message to handleWorkerMessage, which subclasses
	 * override.
	 */
	public class WorkerHandler extends Handler {
		WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			handleWorkerMessage(msg);
		}
	}

	protected HomeKeyEventBroadCastReceiver homeKeyReceiver = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();

		// Built without a looper, so it binds to the thread that calls onActivityCreated, the main
		// thread. Messages that arrive after the fragment is detached are dropped by isAdded.
		uiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (isAdded()) {
					super.handleMessage(msg);
					handleUiMessage(msg);
				}
			}
		};

		// Each fragment instance gets one thread, named after its concrete class, and
		// onDestroyView quits its looper.
		workerThread = new HandlerThread("activity worker:" + this.getClass().getSimpleName());
		workerThread.start();
		workerHandler = new WorkerHandler(workerThread.getLooper());

		homeKeyReceiver = new HomeKeyEventBroadCastReceiver();

	}

	protected void handleUiMessage(Message msg) {
	}

	protected void postUiMessage(Message msg) {
		uiHandler.sendMessage(msg);
	}

	protected void postUiEmptyMessage(int what) {
		uiHandler.sendEmptyMessage(what);
	}

	/**
	 * Five fixed codes map to statistics calls with fixed arguments, and any other code is ignored
	 * here.
	 */
	protected void handleWorkerMessage(Message msg) {
		if (msg.what == 12546) {
			new RingtoneApi().sendStatistics(activity, 8, 0);
		} else if (msg.what == 12545) {
			new RingtoneApi().sendStatistics(activity, 2, 0);
		} else if (msg.what == 12547) {
			new RingtoneApi().sendStatistics(activity, 4, 0);
		} else if (msg.what == 12548) {
			new RingtoneApi().sendStatistics(activity, 3, 0);
		} else if (msg.what == 12549) {
			new RingtoneApi().sendStatistics(activity, 5, 1);
		}
	}

	protected void postWorkerMessage(Message msg) {
		// Posts made before onActivityCreated are dropped instead of failing.
		if (workerHandler != null) {
			workerHandler.sendMessage(msg);
		}
	}

	protected void postWorkerEmptyMessage(int what) {
		if (workerHandler != null) {
			workerHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * Every playback callback posts UI message 530, so subclasses refresh play states on the main
	 * thread and not on the thread that delivered the callback.
	 */
	protected PlaybackListener playbackListener = new PlaybackListener();

	private class PlaybackListener extends PlaybackCallbackStub {

		@Override
		public void onBufferingUpdate(int percent) throws RemoteException {
			Logger.debug("kgringPalyer", "onBufferingUpdate(int percent),percent:" + percent);
			postUiEmptyMessage(530);
		}

		@Override
		public void onPrepared() throws RemoteException {
			Logger.debug("kgringPalyer", "onPrepared()");
			postUiEmptyMessage(530);
		}

		@Override
		public void onCompletion() throws RemoteException {
			Logger.debug("kgringPalyer", "onCompletion()");
			postUiEmptyMessage(530);
		}

		@Override
		public void onError(int what, int extra) throws RemoteException {
			Logger.debug("kgringPalyer", "onError(int what, int extra)");
			postUiEmptyMessage(530);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (workerHandler != null) {
			if (workerHandler.getLooper() != null) {
				// Quitting ends the worker thread, and messages sent after this point are not
				// delivered.
				workerHandler.getLooper().quit();
			}
		}

		if (homeKeyReceiver != null) {
		}
	}

	protected RelativeLayout networkStateLayer;

	/**
	 * A null context returns false without touching the layer. Otherwise the layer is shown
	 * exactly when the network is unavailable.
	 */
	public boolean checkNetwork(Context context) {
		boolean conn;
		if (context == null) {
			conn = false;
		} else {
			conn = ToastUtil.isNetworkAvailable(context);
			if (conn) {
				setNetworkLayerVisible(false);
			} else {
				setNetworkLayerVisible(true);
			}
		}
		return conn;
	}

	/**
	 * networkStateLayer must already be assigned by the subclass before this is called.
	 */
	public void setNetworkLayerVisible(Boolean flag) {
		if (flag) {
			networkStateLayer.setVisibility(View.VISIBLE);
		} else {
			networkStateLayer.setVisibility(View.GONE);
		}
	}

	public boolean hasPlayingBar() {
		return false;
	}

	/**
	 * Uses the same code mapping as the pack list, so proxy 3 becomes 1. A matching item already
	 * at 2, 1 or 6 with the same status is skipped with continue instead of returning, so the
	 * other items are still reset to 0.
	 */
	protected void syncPlayingStatus(List<Ringtone> data, BaseAdapter mAdapter) {
		String ringPlayId = RingtonePlaybackProxy.getRingtoneId();
		int ringPlayStatus = RingtonePlaybackProxy.getPlayStatus();
		Logger.debug("kgringPalyer", "KGRingtonePlaybackServiceUtil.getRingtonePlayStatus()" + ringPlayStatus);
		// map the playback service state to the list item state
		if (ringPlayStatus == 3) {
			ringPlayStatus = 1;
		} else if (ringPlayStatus == 8) {
			ringPlayStatus = 2;
		} else if (ringPlayStatus == 7) {
			ringPlayStatus = 5;
		}
		for (Ringtone ringtone : data) {
			if (ringPlayId != null && ringtone != null && ringPlayId.equals(ringtone.getId())) {
				if ((ringtone.getPlayState() == 2 && ringPlayStatus == 2)
						|| (ringtone.getPlayState() == 1 && ringPlayStatus == 1)
						|| ringtone.getPlayState() == 6 && ringPlayStatus == 6) {
					continue;
				}
				ringtone.setPlayState(ringPlayStatus);
			} else {
				ringtone.setPlayState(0);
			}
		}
		if (mAdapter != null && mAdapter.getCount() > 0)
			mAdapter.notifyDataSetChanged();
	}

	protected void showToast(String msg) {
		ToastUtil.show(activity, msg, Toast.LENGTH_SHORT);
	}
}
