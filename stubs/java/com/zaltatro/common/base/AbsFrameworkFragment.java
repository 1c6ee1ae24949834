// Stand-in for the host music app: base fragment of its framework (com.zaltatro.common.*).
package com.zaltatro.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment of the host framework: it opens other screens and receives the host's key,
 * pause, skin and screen callbacks.
 */
public abstract class AbsFrameworkFragment extends Fragment {

    /** Views the host's back-swipe gesture leaves alone; the stand-in host has no such gesture. */
    private final List<View> ignoredViews = new ArrayList<View>();

    public void addIgnoredView(View view) {
        ignoredViews.add(view);
    }

    public void removeIgnoredView(View view) {
        ignoredViews.remove(view);
    }

    /** Opens the fragment in a new host activity. */
    public void startFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        startActivity(FragmentLauncher.intentFor(getActivity(), fragmentClass, args));
    }

    /** Support library r7 has no child fragments, so children live in the activity's manager. */
    public FragmentManager getChildFragmentManager() {
        return getFragmentManager();
    }

    /** A key the host activity did not consume; true when the fragment consumes it. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /** Called when the host activity pauses. */
    public void onFragmentPause() {
    }

    /** Called when the host changes its skin. */
    protected void onSkinColorChanged() {
    }

    /** Called when the screen turns off (0) or on (1). */
    public void onScreenStateChanged(int state) {
    }

    /** Whether the host should show its playing bar under this fragment. */
    public boolean hasPlayingBar() {
        return true;
    }
}
