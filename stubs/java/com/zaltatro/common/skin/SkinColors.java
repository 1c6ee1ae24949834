// Stand-in for the host music app's skin: fixed theme colours.
package com.zaltatro.common.skin;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class SkinColors {

    static final int THEME_COLOR = 0xFF1E88E5;
    static final int HIGHLIGHT_COLOR = 0xFFFF7043;

    public static ColorFilter getColorFilter() {
        return new PorterDuffColorFilter(THEME_COLOR, PorterDuff.Mode.SRC_ATOP);
    }

    public static ColorFilter getHighlightColorFilter() {
        return new PorterDuffColorFilter(HIGHLIGHT_COLOR, PorterDuff.Mode.SRC_ATOP);
    }
}
