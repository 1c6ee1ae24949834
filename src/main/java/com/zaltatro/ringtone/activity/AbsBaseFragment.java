/*
 * Base fragment that binds to its host AbsFrameworkActivity in onAttach and routes broadcasts,
 * receiver registration and keyboard control through it. The root view is kept from onViewCreated,
 * so getView and findView still return it while the framework reports no view. getWorkerLooper
 * creates a worker HandlerThread on demand and onDestroyView tears it down, so a fragment whose
 * view is recreated gets a fresh thread. The broadcast helpers need onAttach to have run first,
 * and the view helpers need onViewCreated.
 */
package com.zaltatro.ringtone.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zaltatro.common.base.AbsFrameworkActivity;
import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.utils.Logger;

/**
 * Base fragment: keeps the host activity, offers broadcast helpers,
 * soft keyboard helpers and a background worker thread.
 */
public abstract class AbsBaseFragment extends AbsFrameworkFragment {

    private Context appContext;
    protected HandlerThread workerThread;
    private AbsFrameworkActivity hostActivity;
    private View rootView = null;
    private static final String TAG = AbsBaseFragment.class.getName();
    private boolean initialized = false;

    /** Default toast placement, captured when the fragment is attached. */
    private int toastGravity;
    private int toastXOffset;
    private int toastYOffset;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is what checks that the host is a framework activity. The
            // ClassCastException is rethrown with the host's toString so the failing host shows in
            // the message.
            hostActivity = (AbsFrameworkActivity) activity;
            // Toast defaults are read through the host because the fragment itself is not a
            // Context.
            captureToastOffsets(hostActivity);
            appContext = hostActivity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be AbsBaseActivity");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A clickable root consumes touches, so taps on empty parts of this fragment do not reach
        // views stacked beneath it.
        view.setClickable(true);
        this.rootView = view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field after quit lets getWorkerLooper start a new thread if the view is
        // created again.
        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
        }
        if (backgroundThread != null) {
            backgroundThread.quit();
        }
        Logger.debug("TEST", this.getClass().getName() + ":" + "onDestroyView");

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View getView() {
        // Falls back to the view stored in onViewCreated when the framework reports none.
        return super.getView() == null ? rootView : super.getView();
    }

    /** Gets the host activity. */
    public AbsFrameworkActivity getHostActivity() {
        return hostActivity;
    }

    /**
     * Sends a broadcast through the host activity.
     *
     * @param intent to be sent.
     */
    public void sendBroadcast(Intent intent) {
        // This and the two receiver helpers delegate to hostActivity, which is null until
        // onAttach, so calling them earlier throws a NullPointerException.
        hostActivity.sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        hostActivity.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        hostActivity.unregisterReceiver(receiver);
    }

    /**
     * Only valid once a view exists: before onViewCreated getView() returns null and the lookup
     * throws.
     */
    public final View findView(int id) {
        return getView().findViewById(id);
    }

    public LayoutInflater getInflater() {
        // Passes null as the saved state when asking the fragment for its inflater.
        return getLayoutInflater(null);
    }

    protected void hideKeyboard() {
        Activity viewActivity = getActivity();
        hideSoftInput(viewActivity);
    }

    /**
     * Uses toggleSoftInput, so calling this while the keyboard is already open closes it.
     */
    protected void showKeyboard() {
        Activity viewActivity = getActivity();
        toggleSoftInput(viewActivity);
    }


    /**
     * Same pattern as the activity, with one thread per fragment view. The thread is started
     * before its looper is read.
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

    public void hideSoftInput(Activity context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (context.getCurrentFocus() != null && imm != null) {
            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void toggleSoftInput(Activity context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }


    /** Captures the default toast gravity and offsets. */
    private void captureToastOffsets(Activity context) {
        Toast temp = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        toastGravity = temp.getGravity();
        toastXOffset = temp.getXOffset();
        toastYOffset = temp.getYOffset();
    }

    private HandlerThread backgroundThread;

}
