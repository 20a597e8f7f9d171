/*
 * Shows the current playlist's song titles in a two-column grid. onCreate starts and binds
 * AudioCacheService, which is switched to the audio_cache file once bound. It also listens for
 * playlist broadcasts and asks Audioplayer_1593062371_cf158d89a3_PlaylistManager to load the
 * playlist file; when that file is not loaded, it sets an empty playlist and sends an EXPAND
 * request built from the four song arrays. A tap hands the song to AudioLoader, and a long press
 * shows a progress dialog while the song's tags are read in the background. The static helpers
 * take the activity as an argument and work on its track fields and dialogs.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The song grid: a tap plays the song, a long press shows its track info.
 */
public class Audioplayer_1593062371_cf158d89a3 extends Activity {
    private static final String PLAYLIST_FILE = "playlist";
    private static final String CACHE_FILE = "audio_cache";
    private static final String PLAYLIST_EXTRA = "com.garsario.spbduet.tamilaudiosongs.PlaylistManager.extra.";

    /**
     * The text of the toast that playResult shows when no song was loaded.
     */
    String errorMessage;
    /**
     * trackTitle becomes the title of dialog 2, and the five fields after it feed
     * makeTrackInfoText, which skips any that is null or empty.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    boolean showingTrackInfo;
    // Text of dialog 2, made from the track fields
    String trackInfoText;
    // The running read of a song's tags
    AsyncTask<Void, Void, TrackInfo> trackInfoTask;

    /**
     * Null until the service connection is made, and null again after it is lost; play and
     * showTrackInfo check it.
     */
    AudioCacheService cacheService;
    private final List<AudioItem> songs = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = ((ServiceBinder<AudioCacheService>) service).getService();
            // switchCache runs on every connection, so a reconnect after the service was lost
            // switches the cache again.
            cacheService.switchCache(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only LOADED, NOT_LOADED and EXPANDED, so every other action here
            // is LOADED or EXPANDED, and both refresh the grid.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                Audioplayer_1593062371_cf158d89a3_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_FILE, getString(R.string.app_name), new ArrayList<AudioItem>()));
                Intent expand = new Intent(Audioplayer_1593062371_cf158d89a3_PlaylistManager.getActionPrefix() + "action.EXPAND",
                        null, context, Audioplayer_1593062371_cf158d89a3_PlaylistManager.class);
                expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.song_files);
                expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.song_titles);
                expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions);
                expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types);
                expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
                expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // The grid keeps its own copy of the items, so later changes to the playlist show
                // only after the next broadcast.
                songs.clear();
                songs.addAll(Audioplayer_1593062371_cf158d89a3_PlaylistManager.getCurrentPlaylist().items);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView cell = new TextView(parent.getContext());
                cell.setPadding(24, 48, 24, 48);
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = songs.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // The item is captured on each bind, so a recycled cell always acts on the song it
                // currently shows.
                holder.itemView.setOnClickListener(v -> play(item));
                holder.itemView.setOnLongClickListener(v -> {
                    showTrackInfo(item);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return songs.size();
            }
        };
        grid.setAdapter(adapter);
        setContentView(grid);

        // The service is started as well as bound, so it keeps running when onDestroy unbinds it.
        startService(new Intent("com.garsario.spbduet.tamilaudiosongs.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        String broadcast = Audioplayer_1593062371_cf158d89a3_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the load's answer cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1593062371_cf158d89a3_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    void play(AudioItem item) {
        // A tap before the cache service is bound does nothing.
        if (cacheService != null) {
            new AudioLoader(this, cacheService).load(item, new PlayResultCallback(this, item));
        }
    }

    /**
     * Reads the tags of a cached song off the main thread; a song with no cached file shows its
     * title and URL only.
     */
    void showTrackInfo(final AudioItem item) {
        // The progress dialog is shown first, on both the cached and the uncached path.
        showDialog(3);
        // A service that is not bound, a song that is not cached and a cached file that has since
        // been deleted all end on the uncached path.
        final String path = cacheService != null && cacheService.isCached(item.url) ? cacheService.getCachedPath(item.url) : "";
        if (!new File(path).exists()) {
            new UncachedTrackInfoRunnable(this, item).run();
            return;
        }
        final TrackInfoListener listener = new TrackInfoDialogListener(this, item);
        trackInfoTask = new AsyncTask<Void, Void, TrackInfo>() {
            // Set on the worker thread in doInBackground and read in onPostExecute on the main
            // thread.
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(Void... voids) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // A file with none of the three tags gives null rather than a TrackInfo of
                    // empty strings, while a single missing tag becomes an empty string.
                    if (artist == null && album == null && year == null) {
                        return null;
                    }
                    return new TrackInfo(artist == null ? "" : artist, album == null ? "" : album, year == null ? "" : year);
                } catch (RuntimeException e) {
                    failed = true;
                    return null;
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException | RuntimeException e) {
                        // Nothing more to free
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                // A failed read clears trackInfoTask here and goes to TrackInfoErrorRunnable; any
                // other result, null included, goes to the listener.
                if (failed) {
                    trackInfoTask = null;
                    new TrackInfoErrorRunnable(Audioplayer_1593062371_cf158d89a3.this).run();
                } else {
                    listener.onTrackInfo(trackInfo);
                }
            }
        }.execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and then reused, so trackTitle and trackInfoText
        // must be set before dialog 2 is first built.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Plays the loaded song, or shows the loader's error message.
     */
    static void playResult(Audioplayer_1593062371_cf158d89a3 activity, AudioItem item, AudioResult result) {
        // A null result shows errorMessage, which is whatever text was last stored there.
        if (result == null) {
            Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_LONG).show();
        } else {
            // AudioService receives the file path to play and the song URL, which it uses to mark
            // the song's index in the playlist.
            activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
                    .putExtra(AudioService.EXTRA_PATH, result.path).putExtra(AudioService.EXTRA_URL, item.url));
        }
    }

    // Makes the text of dialog 2 from the track fields
    static void makeTrackInfoText(Audioplayer_1593062371_cf158d89a3 activity) {
        StringBuilder text = new StringBuilder();
        int[] labels = {R.string.track_artist, R.string.track_album, R.string.track_year, R.string.track_comment, R.string.track_url};
        String[] values = {activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackComment, activity.trackUrl};
        for (int i = 0; i < labels.length; i++) {
            // For example, artist "A", album "", year "1999", comment null and URL "u" give three
            // lines, for artist, year and URL, and trim drops the last newline.
            if (values[i] != null && values[i].length() > 0) {
                // Each label string is a format that takes its value as the argument.
                text.append(activity.getString(labels[i], values[i])).append('\n');
            }
        }
        activity.trackInfoText = text.toString().trim();
    }

    // Forgets the finished read of the tags
    static void forgetTrackInfoTask(Audioplayer_1593062371_cf158d89a3 activity) {
        activity.trackInfoTask = null;
    }

    // Drops the old dialog 2 so that showDialog(2) builds it anew
    static void removeTrackInfoDialog(Audioplayer_1593062371_cf158d89a3 activity) {
        activity.removeDialog(2);
    }
}
