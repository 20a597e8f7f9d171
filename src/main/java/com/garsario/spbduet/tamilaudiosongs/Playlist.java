/*
 * Holds an unmodifiable song list with mutable playback state, plus two cancellable workers that
 * produce it. FileTask writes a list as one JSON object in an app-private file, or reads one back
 * into its own fields, which the Playlist(FileTask, Context) constructor then copies. ExpandTask
 * zips parallel arrays into songs, and build() yields the Playlist. Each task moves from PENDING
 * to RUNNING once, under its own lock, so a repeated run or a run after a cancel does nothing.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of songs with its playback place. FileTask loads and saves it; ExpandTask builds it from
 * the song arrays.
 */
public class Playlist {
    final String id;
    final String title;
    final List<AudioItem> items;
    int currentIndex;
    int shuffleMode;
    int repeatMode;
    long playbackPosition;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // Copies the caller's list before wrapping it, so later changes to the passed list don't
        // reach the playlist and its own list rejects changes.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * The list that a finished load read.
     */
    Playlist(FileTask task, Context context) {
        // Reads the task's fields directly; before a load ends DONE, id and title are null and
        // items holds only what was read.
        this(task.id, task.title, task.items);
        currentIndex = task.currentIndex;
        shuffleMode = task.shuffleMode;
        repeatMode = task.repeatMode;
        playbackPosition = task.playbackPosition;
    }

    /**
     * Loads a list from, or saves one to, an app private file. Setting state to CANCELLED stops it.
     */
    static class FileTask {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the read loops between
         * chunks and songs.
         */
        volatile State state = State.PENDING;
        // When the list was saved
        long timestampMillis;
        /**
         * Only FileTask(Playlist) sets this, so save needs a task built that way; load never reads
         * it.
         */
        private Playlist playlist;
        private String id;
        private String title;
        /**
         * Only appended to; since start() lets a task run once, it holds one file's songs.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private int currentIndex;
        private int shuffleMode;
        private int repeatMode;
        private long playbackPosition;

        FileTask() {
        }

        FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Only the first call on a PENDING task wins; a running, finished or cancelled task is
         * refused.
         */
        private boolean start() {
            synchronized (this) {
                if (state != State.PENDING) {
                    return false;
                }
                state = State.RUNNING;
            }
            return true;
        }

        /**
         * Writes the outcome only while RUNNING, so a CANCELLED set meanwhile is never replaced by
         * DONE or FAILED.
         */
        private void end(State end) {
            synchronized (this) {
                if (state == State.RUNNING) {
                    state = end;
                }
            }
        }

        /**
         * A missing file throws FileNotFoundException; content that can't be read ends FAILED and
         * throws IOException.
         */
        void load(Context context, String filename) throws IOException {
            // A refused start returns with no exception and no data; callers must check state to
            // tell this from success.
            if (!start()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel stops reading early; the partial text usually fails to parse below, and
                // the IOException is still thrown while state stays CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // FileNotFoundException from a missing file is rethrown unwrapped, so callers can
                // tell it from read errors.
                end(State.FAILED);
                throw e;
            }
            try {
                // Every key is required with its type; one missing or mistyped throws
                // JSONException.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestampMillis = json.getLong("timestampMillis");
                id = json.getString("id");
                title = json.getString("title");
                currentIndex = json.getInt("currentIndex");
                shuffleMode = json.getInt("shuffleMode");
                repeatMode = json.getInt("repeatMode");
                playbackPosition = json.getLong("playbackPosition");
                JSONArray songs = json.getJSONArray("items");
                // A cancel here stops adding songs; end(DONE) then leaves the state CANCELLED with
                // the songs read so far.
                for (int i = 0; i < songs.length() && !isCancelled(); i++) {
                    JSONObject song = songs.getJSONObject(i);
                    items.add(new AudioItem(song.getString("title"), song.getString("url"),
                            song.getString("description"), song.getString("type")));
                }
                end(State.DONE);
            } catch (JSONException e) {
                end(State.FAILED);
                // Parse errors become IOException naming the file, so callers handle a single
                // exception type.
                throw new IOException("Unable to read " + filename, e);
            }
        }

        void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            // Save has no cancel checks once started; a cancel during the write only keeps the
            // final state CANCELLED.
            try {
                JSONArray songs = new JSONArray();
                for (AudioItem item : playlist.items) {
                    songs.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.type));
                }
                // Kept on the task as well as in the file, matching what load fills in.
                timestampMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestampMillis", timestampMillis)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("currentIndex", playlist.currentIndex).put("shuffleMode", playlist.shuffleMode)
                        .put("repeatMode", playlist.repeatMode).put("playbackPosition", playlist.playbackPosition)
                        .put("items", songs);
                // The JSON is built before the file is opened, so a JSONException leaves an
                // existing file untouched; MODE_PRIVATE replaces it otherwise.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                end(State.DONE);
            } catch (JSONException | IOException e) {
                end(State.FAILED);
                // Unlike load, every failure here is wrapped, so FileNotFoundException never
                // escapes save directly.
                throw new IOException("Unable to save " + filename, e);
            }
        }
    }

    /**
     * Builds a list from the song arrays: one song per file.
     */
    static class ExpandTask {
        /**
         * No FAILED state, since expand throws no checked exception.
         */
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The caller sets these before build(), which copies them onto the new Playlist.
         */
        int currentIndex;
        int shuffleMode;
        int repeatMode;
        long playbackPosition;

        ExpandTask(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Returns this for chaining, as in new ExpandTask(id, title).expand(...).build(); a task
         * already run or cancelled comes back unchanged.
         */
        ExpandTask expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            synchronized (this) {
                if (state != State.PENDING) {
                    return this;
                }
                state = State.RUNNING;
            }
            // files sets the song count and the other arrays may be shorter; three files with two
            // titles give the third song an empty title.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), entry(trackTypes, i)));
            }
            // Only a task still RUNNING becomes DONE, so a cancel during the loop stays CANCELLED
            // with its partial items.
            synchronized (this) {
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return i < array.length ? array[i] : "";
        }

        /**
         * Works in any state; on an unrun or cancelled task it builds from empty or partial items.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, title, items);
            playlist.currentIndex = currentIndex;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playbackPosition = playbackPosition;
            return playlist;
        }

        /**
         * An unlocked write that replaces any state, even DONE, so isCancelled turns true after a
         * finished expand.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
