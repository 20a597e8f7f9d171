package com.garsario.spbduet.tamilaudiosongs;

/**
 * Hands the loader's result for this item to the activity.
 */
final class Audioplayer_1593062371_cf158d89a3$16 implements AudioLoader.ResultCallback {
    final Audioplayer_1593062371_cf158d89a3 activity;
    final AudioItem item;

    Audioplayer_1593062371_cf158d89a3$16(Audioplayer_1593062371_cf158d89a3 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        Audioplayer_1593062371_cf158d89a3.access$3300(this.activity, this.item, audioResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only status -3 or -1 stores the message in errorMessage. Every other status is ignored.
        if (i == -3 || i == -1) {
            this.activity.errorMessage = str;
        }
    }
}
