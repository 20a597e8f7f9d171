/*
 * Leaves the activity as TrackInfoDialogListener does for a null result, but as a Runnable, and it
 * calls removeTrackInfoDialog before writing the fields instead of just before the dialog opens.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * Shows dialog 2 with only the item's title and url. The other track fields are cleared so an
 * earlier track's values don't appear.
 */
final class UncachedTrackInfoRunnable implements Runnable {
    final Audioplayer_1593062371_cf158d89a3 activity;
    final AudioItem item;

    UncachedTrackInfoRunnable(Audioplayer_1593062371_cf158d89a3 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1593062371_cf158d89a3.forgetTrackInfoTask(this.activity);
        Audioplayer_1593062371_cf158d89a3.removeTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        // Runs only after all six fields, including the cleared ones, are written.
        Audioplayer_1593062371_cf158d89a3.makeTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        // The flag is already true when dialog 2 opens, the same order as in
        // TrackInfoDialogListener.
        this.activity.showDialog(2);
    }
}
