// Stand-in for the host music app's skin: the title bar in the fixed theme colour.
package com.zaltatro.common.skin;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class SkinManager {

    public static int getTitleBarColor(Activity activity) {
        return SkinColors.THEME_COLOR;
    }

    public static Drawable getTitleBarBackground(Activity activity) {
        return new ColorDrawable(SkinColors.THEME_COLOR);
    }
}
