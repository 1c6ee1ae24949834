// Stand-in for the host music app: the activity that shows one framework fragment.
package com.zaltatro.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

/** Shows the fragment named by {@link FragmentLauncher#EXTRA_FRAGMENT}, with its arguments. */
public class FragmentHostActivity extends AbsFrameworkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(FragmentLauncher.CONTAINER_ID);
        setContentView(container);
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra(FragmentLauncher.EXTRA_FRAGMENT);
            Fragment fragment = Fragment.instantiate(this, name, getIntent().getBundleExtra(FragmentLauncher.EXTRA_ARGS));
            getSupportFragmentManager().beginTransaction().add(FragmentLauncher.CONTAINER_ID, fragment).commit();
        }
    }
}
