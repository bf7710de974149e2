/*
 * Converts density-independent pixels to device pixels.
 */
package com.talrilio.sharehelperc.support.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
        // which becomes 5.
        return (int) (dp * getDisplayMetrics(context).density + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
