// Stand-in for the China Mobile music SDK's initialisation. It does no billing: it only records
// that the app initialised the SDK and answers with the SDK's result table.
package com.cmsc.cmmusic.init;

import android.content.Context;

import java.util.Hashtable;

public class InitCmmInterface {

    private static boolean initialised;

    public static synchronized boolean initCheck(Context context) {
        return initialised;
    }

    /** Result table: "code" "0" initialised, "5" already initialised; "desc" says which. */
    public static synchronized Hashtable<String, String> initCmmEnv(Context context) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        result.put("code", initialised ? "5" : "0");
        result.put("desc", initialised ? "already initialised" : "initialised");
        initialised = true;
        return result;
    }
}
