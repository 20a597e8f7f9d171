/*
 * Reads the current configuration and display metrics from the given context.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that the grid layout needs.
 */
public class ScreenUtils {

    public static boolean isLargeScreen(Context context) {
        // Keeps only the size bits; large and extra-large both pass, since the size constants rise
        // with screen size.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
