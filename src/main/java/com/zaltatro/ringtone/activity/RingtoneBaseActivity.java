/*
 * Gives an activity two message loops: a main-thread handler that passes each message to
 * onMainMessage, and a background HandlerThread whose handler passes each message to
 * handleWorkerMessage. Subclasses override those two hooks and queue work with postToMainHandler
 * and sendWorkerMessage. Both handlers exist only after onCreate, and onDestroy quits the worker
 * looper.
 */
package com.zaltatro.ringtone.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zaltatro.ringtone.delegate.DelegateActivity;
import com.zaltatro.ringtone.request.RingtoneApi;

/**
 * 铃声基础activity，主线程handler处理ui消息，工作线程handler处理后台消息，
 * 子类通过重写对应方法处理消息
 */
public class RingtoneBaseActivity extends DelegateActivity {
    protected Handler handler;
    protected HandlerThread workerThread;
    protected WorkerHandler workerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler built without a Looper binds to the thread running onCreate, so onMainMessage
        // runs on the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onMainMessage(msg);
            }
        };

        workerThread = new HandlerThread("activity worker:" + this.getClass().getSimpleName());
        workerThread.start();
        workerHandler = new WorkerHandler(workerThread.getLooper());
    }

    protected void onMainMessage(Message msg) {
    }

    protected void postToMainHandler(Message msg) {
        handler.sendMessage(msg);
    }

    protected void handleWorkerMessage(Message msg) {
        switch (msg.what) {
            // The worker handles only 12546 here, sending statistics off the main thread;
            // overriding subclasses must call super to keep it.
            case 12546 :
                RingtoneApi api = new RingtoneApi();
                api.sendStatistics(this, 8, 0);
                break;
        }
    }

    protected void sendWorkerMessage(int what) {
        // Before onCreate the handler is null, so the message is dropped.
        if (workerHandler != null) {
            workerHandler.sendEmptyMessage(what);
        }
    }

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the worker thread and drops messages still queued.
        if (workerHandler != null && workerHandler.getLooper() != null) {
            workerHandler.getLooper().quit();
        }
    }
}
