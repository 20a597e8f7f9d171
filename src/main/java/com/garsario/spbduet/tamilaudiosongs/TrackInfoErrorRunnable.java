/*
 * Unlike the success paths, it doesn't forget the track-info task and leaves the track fields and
 * showingTrackInfo unchanged.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1593062371_cf158d89a3 activity;

    TrackInfoErrorRunnable(Audioplayer_1593062371_cf158d89a3 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
