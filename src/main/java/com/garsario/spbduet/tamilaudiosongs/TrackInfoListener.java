/*
 * Implementers must accept null as well as a TrackInfo.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * Told on the main thread of the tags read from a song's file, or null when it has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
