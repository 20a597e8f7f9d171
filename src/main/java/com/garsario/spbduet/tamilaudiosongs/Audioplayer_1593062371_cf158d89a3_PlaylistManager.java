/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request takes effect at once from onStartCommand. Each stage records a
 * PlaylistStatus through setStatus, which keeps it in a volatile field and in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it from other
 * components. A successful load or expand replaces the static currentPlaylist before a local
 * broadcast announces it. Failures and cancellations send BROADCAST_ERROR or
 * BROADCAST_PLAYLIST_NOT_LOADED, with the status name as an extra. AudioService is told directly
 * of loaded and expanded playlists.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593062371_cf158d89a3_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
     * receivers can match them.
     */
    private static final String ACTION_PREFIX = "com.garsario.spbduet.tamilaudiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.garsario.spbduet.tamilaudiosongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.garsario.spbduet.tamilaudiosongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.garsario.spbduet.tamilaudiosongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garsario.spbduet.tamilaudiosongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.garsario.spbduet.tamilaudiosongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garsario.spbduet.tamilaudiosongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garsario.spbduet.tamilaudiosongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garsario.spbduet.tamilaudiosongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garsario.spbduet.tamilaudiosongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The status lives under the single key PREF_STATUS in this private preferences file, which is
     * where the static status checks read it.
     */
    private static final String PREFS_NAME = "com.garsario.spbduet.tamilaudiosongs.Audioplayer_1593062371_cf158d89a3.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; it also supplies the EXTRA_STATUS value in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request sets this and nothing clears it, so once set it holds for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the task for either a load or a save; onDestroy checks status to tell which one it is.
     */
    private volatile Playlist.FileTask loadingTask;
    private volatile Playlist.ExpandTask expandingTask;

    /**
     * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist;
     * this class replaces it after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1593062371_cf158d89a3_PlaylistManager() {
        super("Audioplayer_1593062371_cf158d89a3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel reaches the running task while the worker is
        // still busy. The intent still goes to super, which queues it, and onHandleIntent then
        // ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loadingTask) {
                    loadingTask.state = Playlist.FileTask.State.CANCELLED;
                }
                if (null != expandingTask) {
                    expandingTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save also uses loadingTask, so when the status is SAVING the task is left alone and
        // the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if ((null != loadingTask) &&
                ((loadingTask.state == Playlist.FileTask.State.PENDING) ||
                   (loadingTask.state == Playlist.FileTask.State.RUNNING))) {
                loadingTask.state = Playlist.FileTask.State.CANCELLED;
            }
        }
        if (null != expandingTask) {
            if ((expandingTask.state == Playlist.ExpandTask.State.PENDING) ||
                    (expandingTask.state == Playlist.ExpandTask.State.RUNNING)) {
                expandingTask.cancel();
            }
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static PlaylistStatus readStatus(ContextWrapper appContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains(PREF_STATUS)) {
            // valueOf needs the stored string to be an exact constant name; putStatus writes
            // status.name(), which meets that.
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper appContext) {
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(appContext);
        if (currentStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * EXPANDING counts as both saving and loading here, and isLoading below follows the same rule.
     */
    static boolean isSaving(ContextWrapper appContext) {
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(appContext);
        if ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static boolean isLoading(ContextWrapper appContext) {
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(appContext);
        if ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1593062371_cf158d89a3_PlaylistManager.ACTION_LOAD,
                null, context, Audioplayer_1593062371_cf158d89a3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the staleness check in loadPlaylist, so a playlist loaded this
        // way is never STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86400000 ms, which is 24 × 60 × 60 × 1000,
                // one day.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Checked after loadPlaylist returns. A cancel that arrives during the load
                    // overrides whatever status loadPlaylist set, and the result is discarded.
                    if (cancelled ||
                            ((null != loadingTask) && loadingTask.isCancelled())
                            ||
                            ((null != expandingTask) &&
                                    expandingTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            handleActionLoaded(filename, playlist);
                        } else {
                            // The broadcast carries the status loadPlaylist left behind, for
                            // example STALE, NOT_FOUND or ERROR_LOADING.
                            handleActionNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                //'currentPlaylist' changes after expanding,
                // so store it here
                setStatus(PlaylistStatus.EXPANDING);
                String collectionId = null;
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    collectionId = playlist.id;
                    // Missing resource ids default to 0 and go to getStringArray unchanged.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before expansion is reported here with the snapshot's id,
                    // and the block below then does nothing more.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (null != playlist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            expandingTask = new Playlist.ExpandTask(playlist.id, playlist.title);
                            if (null != expandingTask) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the current index, shuffle, repeat
                                // and playback position of the playlist it came from.
                                expandingTask.currentIndex = playlist.currentIndex;
                                expandingTask.shuffleMode = playlist.shuffleMode;
                                expandingTask.repeatMode = playlist.repeatMode;
                                expandingTask.playbackPosition = playlist.playbackPosition;
                                expandedPlaylist = expandingTask.
                                        expand(files, titles, descriptions, trackTypes).build();
                                //cancellation is checked below, not here
                            }
                        }
                    }
                    // When the task is null, expandedPlaylist is also null, so this branch reports
                    // ERROR_EXPANDING, unless a cancel came first.
                    if (!cancelled && ((null == expandingTask) || !expandingTask.isCancelled())) {
                        if (null != expandedPlaylist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the pre-expansion snapshot. handleActionExpanded
                            // then makes expandedPlaylist the current one.
                            AudioService.onPlaylistExpanded(playlist);
                            handleActionExpanded(expandedPlaylist);
                            // Saving moves the stored status from EXPANDED on to SAVING and then
                            // to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            //There must also have been an error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, collectionId);
                        }
                    } else if (!cancelled) {
                        // A cancel that came first was reported above.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collectionId);
                    }
                } else {
                    // With no current playlist collectionId is still null, so the error broadcast
                    // has no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, collectionId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this request is handled, not when it
                // was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise an IOException from the save gives the same result, and success gives SAVED plus
     * BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (((null == playlist) || (null == filename)) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save task goes into loadingTask, so a cancel request or onDestroy, when the
            // status is not SAVING, can mark it cancelled.
            loadingTask = new Playlist.FileTask(playlist);
            if (null != loadingTask) {
                try {
                    loadingTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns the loaded playlist, or null if the load was cancelled, failed, was stale, was not
     * found or threw IOException. A cancelled or failed load sets no status, so the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist result = null;
        loadingTask = new Playlist.FileTask();
        if (null != loadingTask) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                loadingTask.load(this, filename);
                // a cancelled or failed load is abandoned
                if (!loadingTask.isCancelled()
                        && (loadingTask.state != Playlist.FileTask.State.FAILED)) {
                    long ageMs = now - loadingTask.timestampMillis;
                    // Example: maxAgeMs 86400000 and a timestamp 90000000 ms before now give ageMs
                    // 90000000, which is over the limit, so the result is STALE. A timestamp later
                    // than now gives a negative age, which is also treated as stale.
                    if ((maxAgeMs > 0)
                            && ((ageMs < 0) || (ageMs > maxAgeMs))) {
                        setStatus(PlaylistStatus.STALE);
                        //Too old; abandon loading
                    } else {
                        result = new Playlist(loadingTask, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for a cancel
                        // and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The field and the stored preference are updated together, so the static checks see each
     * status change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    private void handleActionLoaded(String filename, Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast, so a receiver that calls getCurrentPlaylist gets the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void handleActionNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void handleActionExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As on load, currentPlaylist changes before receivers hear of it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name is always included. The filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String collectionId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != collectionId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, collectionId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
