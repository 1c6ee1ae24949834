// Stand-in for the host music app's China Unicom token fetch. Carrier sign-in is not rebuilt:
// the fetch ends without a token.
package com.zaltatro.common.business.unicom;

public class UnicomTokenFetcher {

    public static void fetchToken() {
    }
}
