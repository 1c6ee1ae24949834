// Stand-in for the host music app's sign-in: a signed-in user who has not bought VIP.
package com.zaltatro.common.account;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.utils.NetworkUtil;

public class AccountManager {

    /** The stand-in user is always signed in. */
    public static boolean isLoggedIn() {
        return true;
    }

    /** The account can download. */
    public static boolean isAvailable() {
        return true;
    }

    /** Online mode: the device has a network connection. */
    public static boolean isOnline() {
        return NetworkUtil.isNetworkAvailable(KGCommonApplication.getContext());
    }

    /** VIP is a purchase the stand-in user has not made. */
    public static boolean isVip() {
        return false;
    }
}
