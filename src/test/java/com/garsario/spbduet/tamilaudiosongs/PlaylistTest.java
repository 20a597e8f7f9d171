/*
 * Tests the playlist manager service Audioplayer_1593062371_cf158d89a3_PlaylistManager: loading,
 * expanding from the song resource arrays, saving, cancelling, its stored status flags, and the
 * file format of Playlist.FileTask. Each test writes a playlist with FileTask, drives the manager
 * through Host, then checks the stored status, the recorded broadcasts and the current playlist.
 * The current playlist is static state that AudioService also reads, so the constructor clears it
 * in both places, keeping a list from an earlier test from showing through.
 */
package com.garsario.spbduet.tamilaudiosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Middle part of every action and broadcast name; Host adds PREFIX in front.
     */
    static final String M = "Audioplayer_1593062371_cf158d89a3.PlaylistManager.";
    static final String FILENAME = "PlaylistManager.extra.FILENAME";
    final Host host = new Host();
    final List<Intent> got = host.record(M + "broadcast.PLAYLIST_LOADED", M + "broadcast.PLAYLIST_NOT_LOADED",
            M + "broadcast.PLAYLIST_EXPANDED", M + "broadcast.PLAYLIST_SAVED", M + "broadcast.ERROR");

    public PlaylistTest() {
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    static Playlist list(String... titles) {
        List<AudioItem> items = new ArrayList<>();
        for (String title : titles) {
            items.add(new AudioItem(title, "http://s/" + title, "about " + title, "audio/wav"));
        }
        Playlist playlist = new Playlist("id1", "Duets", items);
        playlist.currentIndex = 1;
        playlist.shuffleMode = 1;
        playlist.repeatMode = 2;
        playlist.playbackPosition = 1234;
        return playlist;
    }

    PlaylistStatus status() {
        return Audioplayer_1593062371_cf158d89a3_PlaylistManager.readStatus(host.app);
    }

    Playlist current() {
        return Audioplayer_1593062371_cf158d89a3_PlaylistManager.getCurrentPlaylist();
    }

    void send(String action, Object... extras) {
        host.send(Audioplayer_1593062371_cf158d89a3_PlaylistManager.class, M + "action." + action, extras);
    }

    /**
     * Uses the manager's own createLoadIntent rather than a bare LOAD action, then runs it to the
     * end.
     */
    void load(String name) {
        host.app.startService(Audioplayer_1593062371_cf158d89a3_PlaylistManager.createLoadIntent(host.app, name));
        host.run();
    }

    @Test
    public void loadGivesBackASavedList() throws Exception {
        new Playlist.FileTask(list("a", "b")).save(host.app, "p1");
        load("p1");
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", Host.last(got));
        // got.get(0) is the first recorded broadcast, the PLAYLIST_LOADED one carrying the list's
        // id.
        assertEquals("id1", got.get(0).getStringExtra(Host.PREFIX + "PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals("b", current().items.get(1).title);
        assertEquals(1234, current().playbackPosition);
        // assertSame shows AudioService holds the very object the manager loaded, not a copy.
        assertSame(current(), AudioService.getPlaylist());
    }

    @Test
    public void aStaleMissingOrUnnamedFileIsNotLoaded() throws Exception {
        new Playlist.FileTask(list("a")).save(host.app, "p2");
        File file = host.app.getFileStreamPath("p2");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // Backdates the timestamp by one day plus 1 ms (86400000 + 1), which the bare LOAD action
        // reports as STALE.
        json.put("timestampMillis", System.currentTimeMillis() - 86400001L);
        Files.write(file.toPath(), json.toString().getBytes());
        send("LOAD", FILENAME, "p2");
        assertEquals("PLAYLIST_NOT_LOADED", Host.last(got));
        assertEquals("STALE", got.get(0).getStringExtra(Host.PREFIX + "PlaylistManager.extra.STATUS"));
        // The same stale file loaded through createLoadIntent ends FRESH, so that intent loads it
        // anyway.
        load("p2");
        assertEquals(PlaylistStatus.FRESH, status());
        // A missing name gives NOT_FOUND with PLAYLIST_NOT_LOADED; an empty name gives
        // ERROR_LOADING with an ERROR broadcast instead.
        load("none");
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("PLAYLIST_NOT_LOADED", Host.last(got));
        load("");
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR", Host.last(got));
        // Truncated JSON, a JSON array, and an object holding only an id each give ERROR_LOADING
        // through PLAYLIST_NOT_LOADED and leave the loading flag cleared.
        for (String unreadable : new String[] {"{\"id\":", "[1, 2, 3]", "{\"id\": \"id1\"}"}) {
            Files.write(file.toPath(), unreadable.getBytes());
            load("p2");
            assertEquals(PlaylistStatus.ERROR_LOADING, status());
            assertEquals("PLAYLIST_NOT_LOADED", Host.last(got));
            assertEquals("ERROR_LOADING", got.get(got.size() - 1).getStringExtra(Host.PREFIX + "PlaylistManager.extra.STATUS"));
            assertFalse(Audioplayer_1593062371_cf158d89a3_PlaylistManager.isLoading(host.app));
        }
    }

    @Test
    public void expandBuildsTheListFromTheSongArraysAndSavesIt() throws Exception {
        new Playlist.FileTask(list("old")).save(host.app, "p3");
        load("p3");
        // Resource ids travel through Host's Integer branch and the save flag through its Boolean
        // branch. The broadcasts arrive as loaded, expanded, then saved.
        send("EXPAND", "PlaylistManager.extra.FILES_RES_ID", R.array.song_files,
                "PlaylistManager.extra.TITLES_RES_ID", R.array.song_titles,
                "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.song_descriptions,
                "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.song_track_types,
                "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true, FILENAME, "p3");
        assertEquals("PLAYLIST_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ", Host.names(got));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        String[] titles = host.app.getResources().getStringArray(R.array.song_titles);
        assertEquals(titles.length, expanded.items.size());
        AudioItem song = expanded.items.get(2);
        assertEquals(titles[2], song.title);
        assertEquals(host.app.getResources().getStringArray(R.array.song_files)[2], song.url);
        assertEquals(host.app.getResources().getStringArray(R.array.song_descriptions)[2], song.description);
        assertEquals(host.app.getResources().getStringArray(R.array.song_track_types)[2], song.type);
        // Expansion replaces the items but keeps the loaded list's id, title, index, modes and
        // position.
        assertEquals("id1 Duets 1 1 2 1234", expanded.id + " " + expanded.title + " " + expanded.currentIndex + " "
                + expanded.shuffleMode + " " + expanded.repeatMode + " " + expanded.playbackPosition);
        assertSame(expanded, AudioService.getPlaylist());
        // Reloading p3 shows the saved file holds the expanded items.
        load("p3");
        assertEquals(titles[2], current().items.get(2).title);

        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expanding fails with ERROR_EXPANDING and an ERROR broadcast.
        send("EXPAND");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR", Host.last(got));
    }

    @Test
    public void saveWritesTheCurrentList() throws Exception {
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(list("s"));
        send("SAVE", FILENAME, "p4");
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("PLAYLIST_SAVED", Host.last(got));
        assertTrue(host.app.getFileStreamPath("p4").exists());
        // SAVE with no file name fails with ERROR_SAVING.
        send("SAVE");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelEndsALoadOrAnExpansion() throws Exception {
        new Playlist.FileTask(list("a")).save(host.app, "p5");
        // CANCEL is queued ahead of the load, and both are delivered in order within one run, so
        // the load ends CANCELLED_LOADING.
        host.app.startService(new Intent(Host.PREFIX + M + "action.CANCEL", null, host.app,
                Audioplayer_1593062371_cf158d89a3_PlaylistManager.class));
        load("p5");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("ERROR", Host.last(got));
        Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(list("a"));
        // No new cancel is sent, yet the following expansion also ends cancelled.
        send("EXPAND");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusIsReadFromTheStoredOne() {
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        String[] stored = {"LOADING", "EXPANDING", "SAVING"};
        // Answers are isLoading, isSaving, isExpanding in that order. A stored LOADING sets only
        // the first, EXPANDING sets all three, and SAVING sets only the second.
        String[] answers = {"true false false", "true true true", "false true false"};
        for (int i = 0; i < stored.length; i++) {
            // The preferences name is PREFIX plus M without its trailing dot, and STATUS is the
            // key the manager reads.
            host.app.getSharedPreferences("com.garsario.spbduet.tamilaudiosongs." + M.substring(0, M.length() - 1), 0)
                    .edit().putString("STATUS", stored[i]).commit();
            assertEquals(answers[i], Audioplayer_1593062371_cf158d89a3_PlaylistManager.isLoading(host.app) + " "
                    + Audioplayer_1593062371_cf158d89a3_PlaylistManager.isSaving(host.app) + " "
                    + Audioplayer_1593062371_cf158d89a3_PlaylistManager.isExpanding(host.app));
        }
    }

    @Test
    public void theFileTaskReadsWhatItWroteAndFailsOnUnreadableContent() throws Exception {
        Playlist.FileTask saved = new Playlist.FileTask(list("a", "b"));
        saved.save(host.app, "rt");
        Playlist.FileTask task = new Playlist.FileTask();
        task.load(host.app, "rt");
        // Builds a Playlist from the loaded task to check that item descriptions, types and
        // shuffle mode survived the file.
        Playlist loaded = new Playlist(task, host.app);
        assertEquals(saved.timestampMillis, task.timestampMillis);
        assertEquals("about b audio/wav 1", loaded.items.get(1).description + " " + loaded.items.get(1).type + " " + loaded.shuffleMode);
        Files.write(host.app.getFileStreamPath("rt").toPath(), "{\"id\":".getBytes());
        task = new Playlist.FileTask();
        try {
            task.load(host.app, "rt");
            throw new AssertionError("loaded unreadable content");
        } catch (IOException expected) {
            // Unreadable content throws IOException and leaves the task in state FAILED.
            assertEquals(Playlist.FileTask.State.FAILED, task.state);
        }
        try {
            // A missing file throws FileNotFoundException, and loading does not create it.
            new Playlist.FileTask().load(host.app, "none");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            assertFalse(host.app.getFileStreamPath("none").exists());
        }
    }
}
