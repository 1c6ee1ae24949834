/*
 * Base activity that gives subclasses an activity and application context, a background looper
 * started on demand, a keyboard-hiding helper and media-stream volume keys. onCreate fills
 * activityContext and appContext and records the default toast placement. getWorkerLooper creates
 * the worker thread on first use. onDestroy dismisses any progressDialog before the super call and
 * quits the worker after it.
 */
package com.zaltatro.ringtone.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zaltatro.common.base.AbsFrameworkActivity;

public abstract class AbsBaseActivity extends AbsFrameworkActivity {

    protected Context activityContext;
    protected Context appContext;
    protected ProgressDialog progressDialog;
    protected HandlerThread workerThread;
    private static final String TAG = AbsBaseActivity.class.getName();

    /** Default toast placement, captured when the activity is created. */
    private int toastGravity;
    private int toastXOffset;
    private int toastYOffset;

    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && imm != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Creates one HandlerThread per activity, named by TAG and run at getThreadPriority(), and
     * returns the same looper on repeat calls. start() has to come before getLooper(), which waits
     * until the thread has prepared its looper.
     */
    public Looper getWorkerLooper() {
        if (workerThread == null) {
            workerThread = new HandlerThread(TAG, getThreadPriority());
            workerThread.start();
        }
        return workerThread.getLooper();
    }

    /** Override this method to set the thread priority for background work. */
    protected int getThreadPriority() {
        return Process.THREAD_PRIORITY_BACKGROUND;
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    /** Captures the default toast gravity and offsets. */
    private void captureToastOffsets() {
        // A toast that is built but never shown, used only to read the platform's default gravity
        // and offsets.
        Toast temp = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toastGravity = temp.getGravity();
        toastXOffset = temp.getXOffset();
        toastYOffset = temp.getYOffset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;
        appContext = getApplicationContext();

        // While this activity is in front, the hardware volume keys then adjust the media stream
        // rather than the ringer stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.captureToastOffsets();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            am.getRunningTasks(1);

        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy(), so it is not left attached to a window
        // that is going away.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onDestroy();

        // Quitting stops the looper, and messages still queued on it are not delivered.
        if (workerThread != null) {
            workerThread.quit();
        }
    }

    public Activity getActivity() {
        return this;
    }
}
