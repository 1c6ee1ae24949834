// Stand-in for the host music app's image loading (its volley fork): a failed load.
package com.zaltatro.common.volley;

public class VolleyError extends Exception {

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
