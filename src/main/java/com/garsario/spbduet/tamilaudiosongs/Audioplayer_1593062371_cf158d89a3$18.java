package com.garsario.spbduet.tamilaudiosongs;

/**
 * Shows dialog 2 with only the item's title and url. The other track fields are cleared so an
 * earlier track's values don't appear.
 */
final class Audioplayer_1593062371_cf158d89a3$18 implements Runnable {
    final Audioplayer_1593062371_cf158d89a3 activity;
    final AudioItem item;

    Audioplayer_1593062371_cf158d89a3$18(Audioplayer_1593062371_cf158d89a3 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1593062371_cf158d89a3.access$5300(this.activity);
        Audioplayer_1593062371_cf158d89a3.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audioplayer_1593062371_cf158d89a3.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
