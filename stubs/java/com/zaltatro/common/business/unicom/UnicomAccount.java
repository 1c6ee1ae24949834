// Stand-in for the host music app's China Unicom sign-in. Carrier sign-in is not rebuilt: the
// stand-in holds no account and no token.
package com.zaltatro.common.business.unicom;

public class UnicomAccount {

    private static final UnicomAccount INSTANCE = new UnicomAccount();

    public static UnicomAccount getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }

    /** The phone number signed in with the carrier, or null. */
    public String getAccount() {
        return null;
    }
}
