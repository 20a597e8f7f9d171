/*
 * One callback for each item change, keyed by the item's url.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * Told by an AudioCacheMap when the status of one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
