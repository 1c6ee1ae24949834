/*
 * Fragment base that owns one background HandlerThread per instance, from onCreate to onDestroy.
 * Messages sent through postToWorker or sendWorkerEmpty are handled one at a time, in order, by
 * handleWorkerMessage on that thread. Subclasses can do I/O there while views stay on the main
 * thread.
 */
package com.zaltatro.ringtone.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Fragment，会起一个worker线程，供子类实现一些io操作。注意Activity依然是在mainthread中
 * 
 * 本类的方法可能会被worker线程直接调用，注意关键点加锁
 * 
 */
public abstract class BaseWorkerFragment extends BaseFragment {

	protected HandlerThread workerThread;
	protected WorkerFragmentHandler workerHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The thread name carries the concrete subclass's simple name.
		workerThread = new HandlerThread("activity worker:"
				+ this.getClass().getSimpleName());
		workerThread.start();
		// start() must come first: getLooper returns null for a thread that has not started, and
		// otherwise waits until the looper is ready.
		workerHandler = new WorkerFragmentHandler(workerThread.getLooper());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (workerHandler != null && workerHandler.getLooper() != null) {
			// quit discards any messages still queued and ends the thread, so work sent after
			// destroy never runs.
			workerHandler.getLooper().quit();
		}
	}
	
	protected void postToWorker(Message msg) {
		// Before onCreate the handler is null, and the message is dropped without error.
		if (workerHandler != null) {
			workerHandler.sendMessage(msg);
		}
	}

	protected void sendWorkerEmpty(int flag) {
		if (workerHandler != null) {
			workerHandler.sendEmptyMessage(flag);
		}
	}

	protected abstract void handleWorkerMessage(Message msg);
	
	@SuppressLint("HandlerLeak")
	public class WorkerFragmentHandler extends Handler {
		WorkerFragmentHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			handleWorkerMessage(msg);
		}

	}


}
