/*
 * Shows a three-page pager of child ringtone screens driven by a tab indicator, with a title bar
 * whose action and search buttons open other fragments. The tab list is built in onViewCreated and
 * the pager adapter in onActivityCreated, which also creates ringtone folders, registers
 * file-manager paths and registers a receiver for system-dialog-close broadcasts. Tab selection
 * runs through tabSelectListener into switchTab, which sends a statistics call, pauses or re-marks
 * playback and moves the pager. currentRingId is read from RingtonePlaybackProxy before pause or
 * refresh, so refreshCurrentRingState can mark the matching row of the first page's adapter.
 */
package com.zaltatro.ringtone.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.zaltatro.android.R;
import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.filemanager.entity.FileHolderType;
import com.zaltatro.common.filemanager.service.helper.FileServiceHelper;
import com.zaltatro.common.module.ringtone.model.Ringtone;
import com.zaltatro.common.service.statistics.StatisticsManager;
import com.zaltatro.common.statistics.trace.StatisticsKeys;
import com.zaltatro.common.statistics.trace.task.StatisticsEvent;
import com.zaltatro.common.widget.TabPageIndicator;
import com.zaltatro.ringtone.app.RingtonePlaybackProxy;
import com.zaltatro.ringtone.delegate.DelegateCallbacks;
import com.zaltatro.ringtone.delegate.DelegateFragment;
import com.zaltatro.ringtone.recevier.HomeKeyEventBroadCastReceiver;
import com.zaltatro.ringtone.request.RingtoneApi;
import com.zaltatro.ringtone.util.ToastUtil;
import com.zaltatro.ringtone.widget.ViewPager;
import com.zaltatro.ringtone.widget.ViewPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 铃声首页fragment
 */

public class KGRingtoneMainFragment extends DelegateFragment implements
		OnClickListener, DelegateCallbacks.OnActionClickListener, DelegateCallbacks.OnSearchClickListener {

	private TabPageIndicator tabIndicator;
	private ViewPager viewPager;

	private KGBestHotFragment bestHotFragment;
	private KGRingtoneFragment ringtoneFragment;
	private KGManageFragment manageFragment;

	private ViewPagerAdapter pagerAdapter;

	/**
	 * Registered in onActivityCreated and unregistered in onDestroyView, which skips the call
	 * while the field is still null.
	 */
	HomeKeyEventBroadCastReceiver homeKeyReceiver = null;// 监听home键

	private final int defaultTab = 0;// 默认标签
	private ArrayList<Integer> tabTitles = null;
	/**
	 * Starts at 0 to match the first page; tabSelectListener writes the new value only after
	 * switchTab returns, so switchTab still sees the old tab here.
	 */
	private int currentTab = 0;
	/**
	 * Static, and set to whichever instance most recently reached onViewCreated.
	 */
	public static KGRingtoneMainFragment instance;

	/**
	 * refreshCurrentRingState does nothing while this is null, so it must be read from
	 * RingtonePlaybackProxy before each refresh.
	 */
	public String currentRingId = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cleared on each new view, so a rebuilt view does not mark rows with an id captured
		// earlier.
		currentRingId = null;
		return inflater.inflate(R.layout.ring_fragment_main, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		instance = this;
		// The order of titles is the page order: index 0, 1 and 2 match the fragments added in
		// onActivityCreated and the cases in switchTab.
		tabTitles = new ArrayList<Integer>();
		tabTitles.add(R.string.ring_recommend);
		tabTitles.add(R.string.ring_rintone);
		tabTitles.add(R.string.ring_manager);
		tabIndicator = (TabPageIndicator) findView(R.id.main_radio_group);
		tabIndicator.setTabArrays(tabTitles);
		tabIndicator.setOnTabSelectedListener(tabSelectListener);
		viewPager = (ViewPager) findView(R.id.main_pager);
		viewPager.setScanScroll(false);
		// The default-ring request runs on its own thread so the network call stays off the UI
		// thread; its result is not used here.
		new Thread(new Runnable() {
			public void run() {
				new RingtoneApi().getDefaultRingInfo(getApplicationContext(),
						ToastUtil.getRequestHeaders(getApplicationContext()));
			}
		}).start();
	}

	/**
	 * The parameter shadows the field. Example: on tab 0, selecting tab 2 passes the guard (0 !=
	 * 2), sends statistics, pauses playback on a worker thread and moves the pager to page 2
	 * without a broadcast.
	 */
	private void switchTab(int currentTab) {
		if (this.currentTab != currentTab) {

			new Thread() {
				@Override
				public void run() {
					super.run();
					new RingtoneApi().sendStatistics(
							getApplicationContext(), 8, 0);
				}
			}.start();
			switch (currentTab) {
			case 0:// 热门铃声标签
				// The id is read before the refresh so the matching row of the first page can be
				// found.
				currentRingId = RingtonePlaybackProxy.getRingtoneId();
				/** 刷新当前正在播放的铃声的状态 **/
				refreshCurrentRingState();

				if (viewPager.getCurrentItem() != 0) {
					// The manage_notify broadcast goes out only when the pager actually moves to
					// page 0 or 1.
					sendBroadcast(new Intent("com.zaltatro.android.ring.manage_notify"));
					viewPager.setCurrentItem(0, false);
				}
				break;

			case 1:// 铃声标签
				RingtonePlaybackProxy.pause();
				if (viewPager.getCurrentItem() != 1) {
					sendBroadcast(new Intent("com.zaltatro.android.ring.manage_notify"));
					viewPager.setCurrentItem(1, false);
				}
				break;

			case 2://管理标签
				// Here the pause runs on a new thread, while tab 1 pauses on the calling thread.
				new Thread(new Runnable() {
					public void run() {
						RingtonePlaybackProxy.pause();
					}
				}).start();
				if (viewPager.getCurrentItem() != 2) {
					viewPager.setCurrentItem(2, false);
				}
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initTitleBar();
		// Creates the cache folder before initFileManager registers RING_CACHE_PATH.
		createDirectories();
		initFileManager();
		homeKeyReceiver = new HomeKeyEventBroadCastReceiver();
		// ACTION_CLOSE_SYSTEM_DIALOGS is the system broadcast sent when the home or recent-apps
		// key is pressed.
		registerReceiver(homeKeyReceiver,
				new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// 热门铃声
		bestHotFragment = KGBestHotFragment.newInstance(0);
		ringtoneFragment = KGRingtoneFragment.newInstance(1);
		manageFragment= KGManageFragment.getInstance(2);
		// The list order is the page index used by the pager and by switchTab.
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(bestHotFragment);
		fragments.add(ringtoneFragment);
		fragments.add(manageFragment);
		// The child fragment manager ties the pages' lifecycle to this fragment.
		pagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOffscreenPageLimit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys move the music stream by one step and show the system volume UI. For
		// example, level 5 becomes 6 on volume up. Both keys return true; other keys go to the
		// superclass.
		AudioManager mAudioManager = (AudioManager) getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		int current = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		boolean returnVal = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current + 1,
					AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current - 1,
					AudioManager.FLAG_SHOW_UI);
			break;
		default:
			returnVal = super.onKeyDown(keyCode, event);
			break;
		}
		return returnVal;
	}

	private void initTitleBar() {
		enableTitleDelegate();
		initDelegates();
		getTitleDelegate().setTitle("铃声");
		getTitleDelegate().setRight(R.drawable.ring_make_music);
		getTitleDelegate().setRight(true);
		getTitleDelegate().setOnActionClickListener((DelegateCallbacks.OnActionClickListener) this);
		getTitleDelegate().setOnSearchClickListener((DelegateCallbacks.OnSearchClickListener) this);
	}

	public void releaseResources() {
	}

	@Override
	public void onDestroyView() {
		// Playback is released before the receiver is unregistered and before the superclass tears
		// down the view.
		RingtonePlaybackProxy.release();
		releaseResources();
		// 销毁广播
		if (homeKeyReceiver != null) {
			unregisterReceiver(homeKeyReceiver);
		}

		super.onDestroyView();
	}

	public void initFileManager() {
		// RINGTONE gets both a save and a cache path; RINGTONE_CACHE gets only the cache path.
		// Both cache entries use the same RING_CACHE_PATH.
		FileServiceHelper.addCachePath(FileHolderType.RINGTONE_CACHE.getId(),
				Constants.RING_CACHE_PATH);
		FileServiceHelper.addSavePath(FileHolderType.RINGTONE.getId(),
				Constants.RING_SAVE_PATH);
		FileServiceHelper.addCachePath(FileHolderType.RINGTONE.getId(),
				Constants.RING_CACHE_PATH);
	}

	public boolean hasPlayingBar() {
		return false;
	}

	private final TabPageIndicator.OnTabSelectedListener tabSelectListener = new TabPageIndicator.OnTabSelectedListener() {

		public void onTabSelected(int newTab) {
			// Tapping the tab that is already current does nothing.
			if (currentTab != newTab) {
				switchTab(newTab);
				currentTab = newTab;
			}

		}

	};

	/** 创建文件夹 **/
	public void createDirectories() {
		/** 创建文件夹 **/
		File cacheDir = new File(Constants.RING_CACHE_PATH);
		File ringDir = new File(Constants.RING_MAKE_PATH);
		File recordDir = new File(Constants.RING_RECORD_CACHE_PATH);
		File recordRingDir = new File(Constants.RING_RECORD_PATH);
		File ringImageDir = new File(
				Constants.RING_PACK_IMAGE_PATH);
		// Each of the five folders is created, with any missing parents, only when it does not
		// exist yet.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (!ringDir.exists()) {
			ringDir.mkdirs();
		}
		if (!recordDir.exists()) {
			recordDir.mkdirs();
		}
		if (!recordRingDir.exists()) {
			recordRingDir.mkdirs();
		}
		if (!ringImageDir.exists()) {
			ringImageDir.mkdirs();
		}

	}

	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		// The id is captured before pausing so the refresh can find the row that was playing.
		currentRingId = RingtonePlaybackProxy.getRingtoneId();
		RingtonePlaybackProxy.pause();
		/** 刷新当前正在播放的铃声的状态 **/
		refreshCurrentRingState();
	}

	/**
	 * 选择本地音乐
	 */
	@Override
	public void onActionClick(View v) {
		startFragment(KGSelectMusicFragment.class, null);
		StatisticsEvent event = new StatisticsEvent(getActivity(),
				StatisticsKeys.RING_SELECT_MUSIC_CLICK);
		StatisticsManager.onEvent(event);
	}

	/**
	 * 搜索
	 */
	@Override
	public void onSearchClick(View v) {
		startFragment(KGSearchFragment.class, null);
		StatisticsEvent event = new StatisticsEvent(getActivity(),
				StatisticsKeys.RING_SEARCH_CLICK);
		StatisticsManager.onEvent(event);
	}

	@Override
	public void onClick(View arg0) {

	}

	@Override
	protected void onSkinColorChanged() {
		super.onSkinColorChanged();
		if (tabIndicator != null) {
			tabIndicator.updateSkin(getActivity());
		}
	}
	
	/**
	 * 铃声状态刷新
	 */
	public void refreshCurrentRingState(){
		// Searches the first page's ringtones for currentRingId. If the proxy reports that row as
		// its data source, every row's state is reset and the match is set to 6. Otherwise only
		// the match, if found, is set to 0. A missing match is passed to isSameDataSource as null.
		if(currentRingId != null && bestHotFragment != null && bestHotFragment.ringtoneAdapter != null){
			List<Ringtone> ringList = bestHotFragment.ringtoneAdapter.getRingtones();
			Ringtone currentRing = null;
			for(Ringtone ringtone : ringList){
				if(currentRingId.equals(ringtone.getId())){
					currentRing = ringtone;
					break;
				}
			}
			if(RingtonePlaybackProxy.isSameDataSource(currentRing)){//是当前播放页
				bestHotFragment.ringtoneAdapter.resetStates();
				if(currentRing != null){
					currentRing.setPlayState(6);
					bestHotFragment.ringtoneAdapter.notifyDataSetChanged();
				}
			}else{
				if(currentRing != null){
					currentRing.setPlayState(0);
					bestHotFragment.ringtoneAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/* 屏幕状态改变 */
	@Override
	public void onScreenStateChanged(int state) {
		super.onScreenStateChanged(state);
		System.out.println("onScreenStateChanged(state): " + state);
		// Screen state 0 resets every row of the first page and redraws the list.
		if(state == 0 && bestHotFragment.ringtoneAdapter != null){
			bestHotFragment.ringtoneAdapter.resetStates();
			bestHotFragment.ringtoneAdapter.notifyDataSetChanged();
		}
	}

}
