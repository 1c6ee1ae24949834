// Stand-in for the host music app: its Application, which hands out the application context.
package com.zaltatro.common.app;

import android.app.Application;
import android.content.Context;

public class KGCommonApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
