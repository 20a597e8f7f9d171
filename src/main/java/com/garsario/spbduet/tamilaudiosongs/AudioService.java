/*
 * When started with ACTION_PLAY, it marks the played song's index in the playlist and plays the
 * given file on one reused MediaPlayer. The playlist comes from a static field set by
 * onPlaylistLoaded, or from Audioplayer_1593062371_cf158d89a3_PlaylistManager's current list when
 * that field is null, which onPlaylistExpanded brings about.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: plays the local file of a song of its playlist and records the song's index as the
 * playlist's currentIndex.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.garsario.spbduet.tamilaudiosongs.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.garsario.spbduet.tamilaudiosongs.extra.PATH";
    static final String EXTRA_URL = "com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI";

    // The list played from; null means the playlist manager's current one
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The list being expanded gives way to the expanded one, which becomes current.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // The comparison is by identity, so only the very list that was held is dropped.
        if (playlist == expanded) {
            playlist = null;
        }
    }

    static Playlist getPlaylist() {
        Playlist list = playlist;
        return list != null ? list : Audioplayer_1593062371_cf158d89a3_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_PATH));
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(String url, String path) {
        Playlist list = getPlaylist();
        if (list != null) {
            // Every match is visited, so when a URL is listed twice the last index wins, and a URL
            // with no match leaves currentIndex as it was.
            for (int i = 0; i < list.items.size(); i++) {
                if (list.items.get(i).url.equals(url)) {
                    list.currentIndex = i;
                }
            }
        }
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            // reset returns the one player to its idle state, so a new source can be set while
            // another song is playing.
            player.reset();
            player.setDataSource(path);
            // prepare is synchronous and runs on the main thread here; if it fails, the error is
            // printed and the song that was playing has already stopped.
            player.prepare();
            player.start();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
