/*
 * Adapts the loader's result callback to one activity and one item, both fixed at construction:
 * results go to the activity's static playResult, while status reports can only write errorMessage
 * on the activity.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * Hands the loader's result for this item to the activity.
 */
final class PlayResultCallback implements AudioLoader.ResultCallback {
    final Audioplayer_1593062371_cf158d89a3 activity;
    final AudioItem item;

    PlayResultCallback(Audioplayer_1593062371_cf158d89a3 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        // The item bound at construction is passed along, so each callback instance serves exactly
        // one item.
        Audioplayer_1593062371_cf158d89a3.playResult(this.activity, this.item, audioResult);
    }

    @Override
    public final void onStatus(String message, int status) {
        // Only status -3 or -1 stores the message in errorMessage. Every other status is ignored.
        if (status == -3 || status == -1) {
            this.activity.errorMessage = message;
        }
    }
}
