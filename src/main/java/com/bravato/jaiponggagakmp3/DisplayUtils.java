/*
 * Answers two screen questions from the context's resources.
 */
package com.bravato.jaiponggagakmp3;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /** True on a screen of layout size large or more. */
    static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits of screenLayout, so LARGE and XLARGE pass the check
        // while SMALL and NORMAL fail.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
