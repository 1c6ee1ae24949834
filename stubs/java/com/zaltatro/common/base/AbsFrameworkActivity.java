// Stand-in for the host music app: base activity of its framework (com.zaltatro.common.*).
package com.zaltatro.common.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

/**
 * Base activity of the host framework. It hands key presses to the one fragment it shows and
 * tells that fragment when the screen is paused.
 */
public abstract class AbsFrameworkActivity extends FragmentActivity {

    /** The fragment this activity shows, or null. */
    protected AbsFrameworkFragment getShownFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(FragmentLauncher.CONTAINER_ID);
        return fragment instanceof AbsFrameworkFragment ? (AbsFrameworkFragment) fragment : null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AbsFrameworkFragment fragment = getShownFragment();
        if (fragment != null && keyCode != KeyEvent.KEYCODE_BACK && fragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AbsFrameworkFragment fragment = getShownFragment();
        if (fragment != null) {
            fragment.onFragmentPause();
        }
    }
}
