package com.sylario.indianlove;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen that a context shows on.
 */
public class ScreenUtils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return The smallest screen width, in pixels.
     */
    public static int getSmallestWidth(Context context) {
        return Math.round(context.getResources().getConfiguration().smallestScreenWidthDp
                * context.getResources().getDisplayMetrics().density);
    }
}
