// Stand-in for the host music app: opens a framework fragment in its own host activity.
package com.zaltatro.common.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zaltatro.common.app.KGCommonApplication;

/** Opens a fragment in a new {@link FragmentHostActivity}; Back finishes that activity. */
public class FragmentLauncher {

    public static final int CONTAINER_ID = 0x7f7f0001;
    public static final String EXTRA_FRAGMENT = "host_fragment";
    public static final String EXTRA_ARGS = "host_fragment_args";

    public static void startFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        Intent intent = intentFor(KGCommonApplication.getContext(), fragmentClass, args);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KGCommonApplication.getContext().startActivity(intent);
    }

    static Intent intentFor(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
        Intent intent = new Intent(context, FragmentHostActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
        if (args != null) {
            intent.putExtra(EXTRA_ARGS, args);
        }
        return intent;
    }
}
