/*
 * Base fragment with a one-shot latch that opens on the first onStart, a lazily built
 * TitleDelegate over the fragment's view, and context accessors that go through the activity.
 * Worker threads call waitForFragmentFirstStart to block until the screen has started.
 */
package com.zaltatro.ringtone.delegate;

import android.content.Context;

import com.zaltatro.common.constant.Constants;
import com.zaltatro.common.filemanager.entity.FileHolderType;
import com.zaltatro.common.filemanager.service.helper.FileServiceHelper;
import com.zaltatro.ringtone.activity.AbsBaseFragment;

import java.util.concurrent.CountDownLatch;

/**
 * A screen of the module shown by the host: a title bar (its layout includes
 * ring_common_title_bar) and a way for worker threads to wait until the screen has started.
 */
public class DelegateFragment extends AbsBaseFragment {

	/**
	 * Count 1: the first onStart opens it for good, and later onStart calls change nothing.
	 */
	private final CountDownLatch firstStart = new CountDownLatch(1);
	private TitleDelegate titleDelegate;

	@Override
	public void onStart() {
		super.onStart();
		firstStart.countDown();
	}

	/** Blocks the calling worker thread until this fragment has started once. */
	public void waitForFragmentFirstStart() {
		try {
			// Returns at once after the first start; it must not be called on the main thread
			// before the start, because onStart could then never run.
			firstStart.await();
		} catch (InterruptedException e) {
			// An interrupt ends the wait early with the flag restored, so the caller cannot assume
			// the fragment has started.
			Thread.currentThread().interrupt();
		}
	}

	/** Binds the title bar of this fragment's view. */
	public void initDelegates() {
		getTitleDelegate();
	}

	/** Shows the title bar. */
	public void enableTitleDelegate() {
		getTitleDelegate().setBarVisible(true);
	}

	public TitleDelegate getTitleDelegate() {
		if (titleDelegate == null) {
			// Needs the fragment's view; before it exists getView returns null and construction
			// fails.
			titleDelegate = new TitleDelegate(getActivity(), getView());
		}
		return titleDelegate;
	}

	/** The context whose resources and carrier the screen reads: its activity. */
	public Context getHostContext() {
		return getActivity();
	}

	public Context getApplicationContext() {
		// Only valid while the fragment is attached, since getActivity is null otherwise.
		return getActivity().getApplicationContext();
	}

	/** Tells the file manager where ringtones are saved and cached. */
	public void initFileManagerPlaceholder() {
		// Registers the save and cache folders under the ringtone holder type ids.
		FileServiceHelper.addSavePath(FileHolderType.RINGTONE.getId(), Constants.RING_SAVE_PATH);
		FileServiceHelper.addCachePath(FileHolderType.RINGTONE_CACHE.getId(), Constants.RING_CACHE_PATH);
	}
}
