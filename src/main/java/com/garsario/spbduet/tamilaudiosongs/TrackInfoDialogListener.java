/*
 * Writes one result onto the activity's shared track fields in a fixed order: dialog and task
 * cleanup first, then all six fields, then the text built by makeTrackInfoText, then the
 * showingTrackInfo flag, and last the dialog swap. A null result is a normal case and takes the
 * same path with cleared tag fields.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * Fills the activity's track fields for this item, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoDialogListener implements TrackInfoListener {
    final Audioplayer_1593062371_cf158d89a3 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audioplayer_1593062371_cf158d89a3 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 goes first, so it is removed whatever the result holds.
        this.activity.removeDialog(3);
        Audioplayer_1593062371_cf158d89a3.forgetTrackInfoTask(this.activity);
        this.activity.trackTitle = this.item.title;
        // Without track info, artist, album and year are set to empty strings so values from an
        // earlier track are not shown.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Comment is always cleared. Title and url always come from the item, never from the track
        // info.
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        // Called only after all six track fields are written, trackUrl being the last.
        Audioplayer_1593062371_cf158d89a3.makeTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1593062371_cf158d89a3.removeTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
