/*
 * Drives the main activity Audioplayer_1593062371_cf158d89a3 through Host to check what the user
 * sees. It covers the song grid built on first launch and reloaded later, a tap that downloads
 * then plays from the cache, toasts for a missing song or no network, the track-info dialog on
 * long press, and the column count on a large screen. The constructor clears the shared playlist
 * state. It also makes every shadow media player source report a 1000 ms duration with no
 * preparation delay, so playback can start.
 */
package com.garsario.spbduet.tamilaudiosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    final Host host = new Host();
    /**
     * Resource arrays read so tests can match grid positions to titles and URLs by index.
     */
    final String[] titles = host.app.getResources().getStringArray(R.array.song_titles);
    final String[] urls = host.app.getResources().getStringArray(R.array.song_files);
    /**
     * Only the tests that need the network start a server; stop() skips it when null.
     */
    HttpServer server;

    public ScreenTest() {
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    static RecyclerView grid(Audioplayer_1593062371_cf158d89a3 activity) {
        return (RecyclerView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Runs the host afterwards so downloads, playback and dialogs started by the click finish
     * before the test checks them.
     */
    void tap(Audioplayer_1593062371_cf158d89a3 activity, int song, boolean longPress) {
        if (longPress) {
            grid(activity).getChildAt(song).performLongClick();
        } else {
            grid(activity).getChildAt(song).performClick();
        }
        host.run();
    }

    /**
     * Marks a song as cached with an empty file named "song" plus its index and returns that path,
     * so metadata or errors can be attached to it.
     */
    String cache(int song) throws Exception {
        File file = new File(host.app.getFilesDir(), "song" + song);
        file.createNewFile();
        host.service(AudioCacheService.class).cacheMap.setItemPath(urls[song], file.getPath());
        host.service(AudioCacheService.class).setItemFlag(urls[song], true);
        return file.getPath();
    }

    @Test
    public void theFirstLaunchBuildsTheListFromTheSongArraysAndTheNextLoadsIt() {
        assertEquals(Arrays.asList(titles), Host.titles(host.launch()));
        // The first launch saves the built list to the "playlist" file.
        assertTrue(host.app.getFileStreamPath("playlist").exists());
        // Clearing the current list makes the second Host's launch read the saved file, which
        // leaves the status FRESH.
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList(titles), Host.titles(new Host().launch()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1593062371_cf158d89a3_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aTapDownloadsTheSongThenPlaysItFromTheCache() throws Exception {
        // A fixed port, because the tapped song's URL comes from the resource array rather than
        // from the server.
        server = SongServer.start(8765, new File("stubs/www"));
        Audioplayer_1593062371_cf158d89a3 activity = host.launch();
        tap(activity, 1, false);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String path = cache.getCachedPath(urls[1]);
        assertTrue(cache.isCached(urls[1]) && new File(path).length() > 0);
        AudioService player = host.service(AudioService.class);
        // The player's source is the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(player.player).getDataSource());
        assertTrue(player.player.isPlaying());
        assertEquals(1, Audioplayer_1593062371_cf158d89a3_PlaylistManager.getCurrentPlaylist().currentIndex);
        // Recording starts after the first tap, so only the second tap's broadcasts count, and no
        // DOWNLOADING appears.
        List<Intent> got = host.record("AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DOWNLOADING");
        tap(activity, 1, false);
        assertEquals("ALREADY_IN_CACHE ", Host.names(got));
        assertTrue(player.player.isPlaying());
    }

    @Test
    public void aSongTheServerLacksOrNoNetworkShowsWhyInAToast() throws Exception {
        server = SongServer.start(8765, new File("stubs/www"));
        // A saved one-song list makes launch load it instead of building from the arrays; the
        // server lacks lost.wav.
        Playlist list = new Playlist("playlist", "Songs", Collections.singletonList(
                new AudioItem("Lost", "http://localhost:8765/songs/lost.wav", "", "audio/wav")));
        new Playlist.FileTask(list).save(host.app, "playlist");
        Audioplayer_1593062371_cf158d89a3 activity = host.launch();
        tap(activity, 0, false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(activity, 0, false);
        assertEquals(host.app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // Without a network the player is never created.
        assertNull(host.service(AudioService.class).player);
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        String path = cache(0);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "S. P. B.");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Duets");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1985");
        Audioplayer_1593062371_cf158d89a3 activity = host.launch();
        tap(activity, 0, true);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // The dialog lists artist, album and year from the cached file's metadata, then the URL. A
        // ProgressDialog is shown first while the info is fetched.
        assertEquals("Artist: S. P. B.\nAlbum: Duets\nYear: 1985\nURL: " + urls[0],
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(titles[0], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tap(activity, 1, true);
        // Song 1 was never cached, so only the URL line appears.
        assertEquals("URL: " + urls[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Song 2 is cached, but reading its metadata throws, so a toast replaces the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache(2)), new IllegalArgumentException());
        tap(activity, 2, true);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp-large-mdpi")
    public void onALargeScreenTheColumnsFollowTheGridsWidth() {
        RecyclerView grid = grid(host.launch());
        ColumnGridLayoutManager columns = (ColumnGridLayoutManager) grid.getLayoutManager();
        // On this screen configuration the grid starts with 2 columns.
        assertEquals(2, columns.getSpanCount());
        int[] widths = {400, 900, 1500};
        int[] counts = {2, 3, 5};
        for (int i = 0; i < widths.length; i++) {
            // Lays the grid out at each width, then checks the count computeSpanCount(2) gives:
            // 400 → 2, 900 → 3, 1500 → 5.
            grid.layout(0, 0, widths[i], 100);
            assertEquals(counts[i], columns.computeSpanCount(2));
        }
    }
}
