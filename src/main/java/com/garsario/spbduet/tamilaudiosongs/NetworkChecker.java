/*
 * Answers from a static context whether an active network is connected; until a caller sets that
 * context, every check reports no network.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService sets the context in its
 * onCreate.
 */
public class NetworkChecker {
    static Context context;

    public static boolean isNetworkAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both fall through to false instead
        // of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
