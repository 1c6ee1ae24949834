/*
 * Worker-thread base for activities. onCreate starts a HandlerThread and a handler on its looper,
 * and onDestroy quits that looper. Every message sent to workerHandler is handled by
 * handleWorkerMessage on that thread, while uiHandler from the base class stays on the creating
 * thread.
 */
package com.zaltatro.ringtone.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * FragmentActivity，会起一个worker线程，供子类实现一些io操作。注意Activity依然是在mainthread中
 * 
 */
public abstract class BaseWorkerFragmentActivity extends BaseFragmentActivity {

	/**
	 * Private, so subclasses reach the thread only through workerHandler.
	 */
	private HandlerThread workerThread;
	protected WorkerActivityHandler workerHandler;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		workerThread = new HandlerThread("activity worker:"
				+ this.getClass().getSimpleName());
		workerThread.start();
		workerHandler = new WorkerActivityHandler(workerThread.getLooper());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (workerHandler != null && workerHandler.getLooper() != null) {
			// Pending worker messages are discarded and the thread ends; handleWorkerMessage does
			// not run after this.
			workerHandler.getLooper().quit();
		}
	}

	protected abstract void handleWorkerMessage(Message msg);

	public class WorkerActivityHandler extends Handler {
		WorkerActivityHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			handleWorkerMessage(msg);
		}
	}

}
