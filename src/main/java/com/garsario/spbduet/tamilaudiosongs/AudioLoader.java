/*
 * Each load call registers its own receiver for the cache service's DOWNLOADED, ALREADY_IN_CACHE
 * and ERROR broadcasts and then asks AudioCacheService.download for the song's URL. The receiver
 * unregisters itself when it answers, so the callback gets at most one onResult, carrying a path
 * or null.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Has AudioCacheService download a song, and answers with its local file once it is in the cache.
 */
public class AudioLoader {
    private static final String PREFIX = "com.garsario.spbduet.tamilaudiosongs.";

    public interface ResultCallback {
        void onResult(AudioResult result);

        void onStatus(String message, int status);
    }

    private final Context context;
    private final AudioCacheService cacheService;

    public AudioLoader(Context context, AudioCacheService cacheService) {
        this.context = context;
        this.cacheService = cacheService;
    }

    public void load(final AudioItem item, final ResultCallback callback) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // ERROR broadcasts are not matched by URL, so an ERROR for another song leaves
                // this receiver registered and waiting.
                if ((PREFIX + "AudioCache.broadcast.ERROR").equals(action)) {
                    // Errors of other songs or files leave this song's status alone
                    if (cacheService.getItem(item.url).status == CacheItem.Status.ERROR) {
                        broadcastManager.unregisterReceiver(this);
                        String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                        // The message falls back to the FILE extra when ERROR_MESSAGE is absent.
                        callback.onStatus(message != null ? message : intent.getStringExtra(PREFIX + "extra.FILE"), -1);
                        callback.onResult(null);
                    }
                } else if (item.url.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onResult(new AudioResult(intent.getStringExtra(PREFIX + "extra.TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the download is requested, so a reply sent straight
        // away is not missed.
        broadcastManager.registerReceiver(receiver, filter);
        // A false return means no download was started, so the receiver is removed at once and the
        // no_network string is reported.
        if (!cacheService.download(item.url, false, false, null)) {
            broadcastManager.unregisterReceiver(receiver);
            callback.onStatus(context.getString(R.string.no_network), -3);
            callback.onResult(null);
        }
    }
}
