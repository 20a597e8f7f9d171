/*
 * Keeps the in-use audio cache map, which records song URLs with their local files and statuses,
 * and coordinates the background services that download, save, load and update cache maps.
 * Requests arrive through onStartCommand actions or from bound clients calling download,
 * deleteItem and the item accessors. Work goes out as intents to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and their results come back as local broadcasts to four
 * inner receivers. Those receivers change item statuses, keep pendingDownloads and
 * activeDownloadCount in step, and re-broadcast AudioCache events to activities. Shared state
 * includes currentFileName, the loading, saving and pending-load names, and the static cacheMaps
 * registry, which lets maps outlive the current one and lets them be looked up by file name. While
 * downloads run, the service stays in the foreground with a progress notification. When the count
 * reaches zero, it saves the map if it changed and leaves the foreground.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by the actions in onStartCommand, and as a bound one,
 * since onBind returns a ServiceBinder built from this instance, so its public final methods are
 * the API for bound clients.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Capacity handed to every AudioCacheMap this service creates, through getDefaultCacheSize;
     * its unit is defined by AudioCacheMap.
     */
    static final int DEFAULT_CACHE_SIZE = 1024 ;
    /**
     * The four receivers are created and registered in onCreate only while null, and unregistered
     * and set back to null in onDestroy, so a non-null field means the receiver is registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver ;
    private AudioCacheSaverReceiver saverReceiver ;
    private AudioCacheLoaderReceiver loaderReceiver ;
    private AudioCacheUpdaterReceiver updaterReceiver ;
    /**
     * Assigned in onCreate. PROGRESS updates are posted under the same id that startForeground
     * uses, so they replace the foreground notification in place instead of adding a second one.
     */
    private NotificationManager notificationManager ;
    /**
     * Built lazily by getNotificationBuilder and then reused, so each PROGRESS event only changes
     * the text and progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder ;
    // fileName of currently loaded cache map
    String currentFileName = "" ;
    // time of last change to the cache map
    private long lastChangeTime ;
    // time of last completed save
    private long lastSaveTime ;
    // fileName of file being saved
    private String savingFileName ;
    // fileName of file being loaded
    private String loadingFileName ;
    /**
     * Name of a load that waits for the current save to finish; the saver receiver starts it after
     * SAVED, CANCELLED or ERROR for savingFileName. The empty string means no load is waiting, and
     * both loadFile and the LOADED handler clear it once that name is handled.
     */
    private String pendingLoadFileName = "" ;
    /**
     * This is incremented once per download that download() starts and decremented by the
     * DOWNLOADED, CANCELLED and ERROR handlers and by the updater's results. It is never below 0,
     * and at 0 the service leaves the foreground.
     */
    private int activeDownloadCount ;
    /**
     * URLs that download() started, or that a DOWNLOADING event accepted. It is null rather than
     * empty when there are none, so every reader checks for null first. Membership lets end events
     * tagged for an inactive cache still lower activeDownloadCount.
     */
    private Set<String> pendingDownloads ;
    // In memory cache of cache maps
    private static Map<String, AudioCacheMap> cacheMaps ;
    /**
     * Attached to every AudioCacheMap this service creates or adopts. A delete result becomes
     * either a DELETED broadcast or an ERROR broadcast that carries a localized message naming the
     * path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted (String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    } ;
    // In-use cache map of items loaded from storage / downloaded in current session
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener) ;

    /**
     * Assigned in onCreate. Every broadcast method and every receiver registration depends on it,
     * so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager ;

    // Following listener will be set on all cacheMaps
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged (String url, CacheItem.Status status) {
            // Timestamp used to tell whether a save is overdue
            lastChangeTime = System.currentTimeMillis() ;
            // Send status change to any client / activities
            Intent intent = new Intent() ;
            // The status travels as its enum constant name, a string, rather than as the enum
            // itself.
            intent.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCache.broadcast.STATUS_CHANGE") ;
            intent.addCategory(Intent.CATEGORY_DEFAULT) ;
            intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.STATUS", status.name()) ;
            intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILE", url) ;
            localBroadcastManager.sendBroadcast(intent) ;
            // Also, we might have a forward listener, to whom we need to deliver the event
            if (forwardListener != null) { forwardListener.onStatusChanged(url, status); }
        }
    } ;

    /**
     * Static, so the instance field initializer above can use it before the service is created, as
     * well as switchCache and onCreate.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE ;
    }

    // Handles events of FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The name of the cache that the download was started for; download() puts
            // currentFileName into this extra of each request it sends.
            String cacheFileName = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUDIO_CACHE_FILENAME") ;
            // The following flag is set when download is not for the currently loaded cache
            boolean forInactiveCache = cacheFileName == null || !cacheFileName.equals(currentFileName) ;
            if ("com.garsario.spbduet.tamilaudiosongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Set status - Handle only if for active cache, or the item is in the cache map
                String url = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI") ;
                // Same as current cache or URL already known. Example: with currentFileName "a"
                // and an event tagged "b", the status is set only if cacheMap already holds the
                // URL; an untagged event, with a null name, is treated the same way as "b".
                if (url != null && url.length() > 0 && !(forInactiveCache && !cacheMap.hasItem(url))) {
                    String toPath = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.TO_PATH");
                    // The URL joins pendingDownloads here without raising activeDownloadCount;
                    // only showForegroundNotification raises the count.
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(url);
                    // AudioCache.broadcast.DOWNLOADING with FROM_URI and TO_PATH
                    Intent downloadingIntent = new Intent() ;
                    downloadingIntent.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCache.broadcast.DOWNLOADING") ;
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
                    downloadingIntent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent) ;
                }
            }

            if ("com.garsario.spbduet.tamilaudiosongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // If this event is not for the active cache, we will forward it to AudioCacheUpdater
                // to update the cache map the download belongs to
                String url = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI") ;
                if (url != null && url.length() > 0) {
                    // Same gate as DOWNLOADING: the event is for the current cache, or the URL is
                    // already in the current map.
                    if (!forInactiveCache || cacheMap.hasItem(url)) {
                        String toPath = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.TO_PATH");
                        cacheMap.setItemFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        // Check if need to autoplay the file downloaded last time
                        if (intent.getBooleanExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUTOPLAY", false)) {
                            // The AUTOPLAY extras come back on this broadcast. The PendingIntent
                            // fires only when the flag is true and the intent is present, and a
                            // cancelled intent is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The pending intent has been canceled before it could be sent.  Nothing to do here.
                                }
                            }
                        }
                        // Below flag indicates whether the download count needs to be decremented
                        // It is decremented only if active cache or this download is pending in this service
                        boolean decrementDownloadCount = !forInactiveCache || isPendingDownload(url);
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            // decrementDownloadCount is computed above, before this removal,
                            // because isPendingDownload would return false once the URL is gone.
                            // Emptying the set turns it back to null.
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // AudioCache.broadcast.DOWNLOADED :
                        // FROM_URI : URL of downloaded file
                        // TO_PATH : path of downloaded file
                        broadcastDownloaded(url, toPath);
                        // Example: two started downloads give a count of 2. The first DOWNLOADED
                        // leaves 1 and keeps the foreground notification. The second brings it to
                        // 0, which saves the map if it changed and calls stopForeground(true) to
                        // remove the notification.
                        if (decrementDownloadCount) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // No more downloads. So cancel notification and save current file if changed
                                saveCurrentFileIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Not an else: when an event for another cache hits a URL that the current map
                    // also holds, the current map is updated above and the owning cache is also
                    // updated through AudioCacheUpdater.
                    if (forInactiveCache) {
                        String toPath = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.TO_PATH") ;
                        // All three values must be non-empty, so an untagged event, with a null
                        // cache name, is never forwarded to the updater.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && url != null && !url.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // The updater is started as a foreground service, and its results come
                            // back to AudioCacheUpdaterReceiver, which broadcasts DOWNLOADED and
                            // settles the counter for pending URLs.
                            Intent serviceIntent = new Intent("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            // putExtras copies the whole original broadcast first, so AUTOPLAY
                            // extras, if present, travel along, and the explicit cache name, KEY
                            // and PATH set here override any extras with the same name.
                            serviceIntent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            serviceIntent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.KEY", url);
                            serviceIntent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent) ;
                        }
                    }
                }
            }

            // Progress only updates the notification; it changes neither the map, nor
            // pendingDownloads, nor the counter.
            if ("com.garsario.spbduet.tamilaudiosongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI") ;
                if (url != null && url.length() > 0  && !(forInactiveCache && !cacheMap.hasItem(url))) {
                    long bytesRead = intent.getLongExtra("com.garsario.spbduet.tamilaudiosongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garsario.spbduet.tamilaudiosongs.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.TO_PATH");
                    // Shows only the last path segment, trying '/' first and '\\' only when no '/'
                    // exists. Example: "/data/cache/song.mp3" gives "song.mp3", and a path without
                    // separators is shown whole. A missing TO_PATH shows empty text.
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath ;
                        int pos = filename.lastIndexOf('/') ;
                        if (pos < 0) {
                            pos = filename.lastIndexOf('\\') ;
                        }
                        if (pos >= 0) {
                            filename = filename.substring(pos+1) ;
                        }
                    }
                    // Both byte values default to 0 when their extras are missing, and each is
                    // cast to int before setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) bytesRead, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // CANCELLED and ERROR follow the same rules as DOWNLOADED. The status is set for the
            // current cache or a known URL, and the counter drops only for the current cache or a
            // URL in pendingDownloads.
            if ("com.garsario.spbduet.tamilaudiosongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Set status - Handle only if for active cache, or the item is in the cache map
                String url = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI") ;
                if (url != null && url.length() > 0 &&
                        (!forInactiveCache || cacheMap.hasItem(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    // decrement download Count only if it was active downloads or from a pending download
                    if (!forInactiveCache || isPendingDownload(url)) {
                        // Unlike the DOWNLOADED branch, the pending entry is removed only inside
                        // this branch, after isPendingDownload has been checked.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            // no more downloads. So cancel notification
                            activeDownloadCount = 0;
                            saveCurrentFileIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.garsario.spbduet.tamilaudiosongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI") ;
                // Set status - Handle only if for active cache, or the item is in the cache map
                if (url != null && url.length() > 0 &&
                        (!forInactiveCache || cacheMap.hasItem(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.ERROR_MESSAGE");
                    // A non-empty message goes into the FILE extra of the AudioCache ERROR
                    // broadcast, the same extra that broadcastError sends empty.
                    // broadcastErrorMessage, by contrast, uses ERROR_MESSAGE together with FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent() ;
                        errorIntent.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCache.broadcast.ERROR") ;
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
                        errorIntent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILE", errorMessage) ;
                        localBroadcastManager.sendBroadcast(errorIntent) ;
                    } else {
                        broadcastError();
                    }
                    // decrement download Count only if it was active downloads or from a pending download
                    if (!forInactiveCache || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            // no more downloads. So cancel notification
                            activeDownloadCount = 0;
                            saveCurrentFileIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheSaver results only for the name recorded in savingFileName; results for
     * any other name are dropped. All three outcomes clear savingFileName, which lets startSaver
     * start again for that file, and each outcome starts a load that was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // done saving
                String filename = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME") ;
                // lastSaveTime is updated only on success, so after a CANCELLED or ERROR result,
                // hasChangedSinceSave still reports the map as changed and the next check saves it
                // again.
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent() ;
                    savedIntent.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCache.broadcast.SAVED") ;
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
                    savedIntent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME", filename) ;
                    localBroadcastManager.sendBroadcast(savedIntent) ;
                    savingFileName = "";
                    // Check if we have a load pending on completion of save
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadFile also clears pendingLoadFileName when the names match, and the
                        // assignment after it clears the name in every case, even when loadFile
                        // skipped a file that was already loading.
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // if not matching the one we were saving, ignore
                String cancelledFileName = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME") ;
                if (cancelledFileName != null && cancelledFileName.equals(savingFileName)) {
                    broadcastCancelled(cancelledFileName);
                    savingFileName = "";
                    // Check if we have a load pending on completion of save
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // if not matching the one we were saving, ignore
                String errFileName = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME") ;
                if (errFileName != null && errFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Check if we have a load pending on completion of save
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Records a boolean under "notfound_" plus the file name in the service's private preferences.
     * Null or empty names are skipped. apply() commits to memory at once and writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // set a not found flag for this file to avoid repeated error broadcast and checks for nonexistent file
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spEditor = sp.edit();
                if (spEditor != null) {
                    spEditor.putBoolean("notfound_" + fileName, true);
                    spEditor.apply();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds an older cache file into the
     * current map and removes that file. An ordinary load becomes current only if it still matches
     * currentFileName. Cancellations and errors are reported only for the name held in
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // load completed
                String filename = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garsario.spbduet.tamilaudiosongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The merge path needs a file other than the current one, so a
                        // MERGE_AND_DELETE result for currentFileName itself does nothing.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            String removeFilename = filename;
                            // Merge params into current audio cache and remove prior file after deleting from storage
                            AudioCacheMap mapToRemove = AudioCacheService.getCacheMap(removeFilename);
                            if (mapToRemove != null) {
                                mapToRemove.mapListener = mapListener;
                                mapToRemove.statusListener = statusListener;
                                // mergeFrom is called on the old file's map with the current map
                                // as its argument. That map then replaces cacheMap and is
                                // registered under currentFileName, so the combined result is kept
                                // under the current name.
                                if (mapToRemove != cacheMap && cacheMap != null) {
                                    mapToRemove.mergeFrom(cacheMap);
                                }
                                cacheMap = mapToRemove;
                                putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background only if
                                // it exists, and the delete outcome is ignored.
                                File removeFile = AudioCacheService.this.getFileStreamPath(removeFilename);
                                String removePath = removeFile.getAbsolutePath();
                                if (removeFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult (boolean success) {
                                            // Result of deleting the merged file is not reported
                                        }
                                    });
                                    deleteTask.execute(removePath);
                                }
                                // set a not found flag for this file to avoid repeated file not found error
                                markNotFound(AudioCacheService.this, removeFilename);
                                // Dropping the old name makes a later getCacheMap for it return
                                // null, while the same map object stays registered under
                                // currentFileName.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(removeFilename);
                                }
                                // Counts the merge as a change, so the next
                                // saveCurrentFileIfChanged saves the merged content under
                                // currentFileName.
                                lastChangeTime = System.currentTimeMillis();
                                // LOADED here carries the old merged file's name, not
                                // currentFileName.
                                broadcastLoaded(removeFilename);
                            }
                        }
                    } else {
                        // A LOADED broadcast for a file that is no longer current is dropped, and
                        // its map stays in cacheMaps only; its load is over all the same.
                        if (filename.equals(currentFileName)) {
                            // Set current cache map
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFileName lets a later loadFile of this same name
                            // start the loader again.
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // if not matching the one we were loading, ignore
                String cancelledFileName = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME");
                if (cancelledFileName != null && cancelledFileName.equals(loadingFileName)) {
                    broadcastCancelled(cancelledFileName);
                    loadingFileName = "";
                }
            }
            // For a merge source, a missing file is only recorded with markNotFound and nothing is
            // broadcast. For an ordinary load, clients get a generic ERROR, but only if the name
            // is the one currently loading.
            if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME");
                boolean removeFile = intent.getBooleanExtra("com.garsario.spbduet.tamilaudiosongs.extra.MERGE_AND_DELETE", false);
                if (removeFile) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // if not matching the one we were loading, ignore
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // if not matching the one we were loading, ignore
                String filename = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME");
                // An ERROR for a merge source is dropped without any broadcast, and unlike
                // FILE_NOT_FOUND it is not marked as not found.
                boolean removeFile = intent.getBooleanExtra("com.garsario.spbduet.tamilaudiosongs.extra.MERGE_AND_DELETE", false);
                if (!removeFile && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. Results
     * name the download by the KEY extra, its URL, and only URLs found in pendingDownloads change
     * the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // done saving
                String url = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.KEY") ;
                if (url != null && url.length() > 0) {
                    String toPath = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.PATH");
                    // Check if need to autoplay the file downloaded last time
                    if (intent.getBooleanExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The pending intent has been canceled before it could be sent.  Nothing to do here.
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; the pending check only decides
                    // whether the counter drops and whether the service may leave the foreground.
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, toPath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentFileIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, toPath);
                    }
                }
            }
            // CANCELLED and ERROR from the updater send no client broadcast; they only settle the
            // pending entry and the counter.
            if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.KEY") ;
                if (url != null && url.length() > 0 ) {
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentFileIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.KEY") ;
                if (url != null && url.length() > 0 ) {
                    if (isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentFileIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts a started download and shows the download progress notification in foreground
     */
    private void showForegroundNotification(Notification notification) {
        // download() calls this once per download it starts, and the end events pair with it by
        // decrementing.
        // startForeground reuses the same notification id on every call.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification) ;
    }

    // Stores (or removes, if cacheMap is null) the audioCacheMap with given fileName in the in-memory cache of audioCacheMaps
    public static void putCacheMap (String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            // Created on first store. ConcurrentHashMap rejects null keys and values; the name
            // check above and the remove branch for a null map keep both away from it.
            if (cacheMaps == null) {
                // thread safe implementation
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    // Returns existing audioCacheMap with given fileName from in-memory cache of audioCacheMaps
    public static AudioCacheMap getCacheMap (String fileName) {
        // Returns null for a null or empty name, before any map has been stored, or for a name
        // with no registered map.
        AudioCacheMap cacheMap = null ;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(fileName) ;
        }
        return cacheMap ;
    }

    // Listener that status changes are forwarded to
    private StatusListener forwardListener = null ;

    /**
     * Saves the current map under whatever name is given; startSaver ignores a null or empty name,
     * and a name that is already being saved.
     */
    final void saveCache (String fileName) {
        startSaver(fileName, cacheMap) ;
    }

    /**
     * Thin wrappers for bound clients that pass through to the current map; each does nothing once
     * onDestroy has set cacheMap to null.
     */
    public final void setItemSize(String url, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(url, size);
        }
    }

    /**
     * Sets size and status together in one call on the current map.
     */
    public final void setItemStatusAt(String url, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAt(url, size, status);
        }
    }

    /**
     * A status set here goes through statusListener like any other change, so clients see a
     * STATUS_CHANGE broadcast and lastChangeTime is updated.
     */
    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Sent for finished downloads of the current cache by FileDownloaderReceiver and, for other
     * caches, by AudioCacheUpdaterReceiver, so clients get one form of DOWNLOADED event for both
     * paths.
     */
    final void broadcastDownloaded(String from_url, String to_path) {
        Intent intent = new Intent() ;
        intent.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCache.broadcast.DOWNLOADED") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI", from_url);
        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent) ;
    }

    /* --------------------------------------------------------------------------------
     * Switches current cacheMap to one with given fileName, retrieving from memory cache if available
     */
    final void switchCache (String fileName, boolean mergeExisting) {
        AudioCacheMap newCacheMap = getCacheMap(fileName) ;
        // On a miss, an empty map carrying this service's listeners becomes current at once and is
        // registered under the name before loadFile starts the loader, so lookups during the load
        // find it.
        if (newCacheMap == null) {
            // Set in memory map so that it can be used during load
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = statusListener;
            // Keep in memory, as it is not existing there yet
            putCacheMap(fileName, cacheMap);
            // Start load in background
            loadFile(fileName);
        } else {
            // Restore listeners of the cached map
            newCacheMap.mapListener = mapListener ;
            newCacheMap.statusListener = statusListener ;
            // With mergeExisting false, the new map is used as stored, without the previous map's
            // items. The identity check skips merging a map into itself.
            if (mergeExisting && cacheMap != null && newCacheMap != cacheMap) {
                // Take over changes made to the current cacheMap before using the map
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap ;
        }
        // currentFileName changes in both branches, even though on a miss the current map stays
        // empty until the load completes.
        currentFileName = fileName ;
    }

    /**
     * Returns false while no download is pending, because the set is null then, and for a null
     * argument.
     */
    final boolean isPendingDownload (String fileName) {
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    /**
     * Calls download with overwrite and autoplay off and no autoplay intent, so a cached item
     * whose file still exists is reported as already in cache instead of being downloaded again.
     */
    public final boolean downloadWithoutOverwrite(String urlFrom) {
        return download(urlFrom, false, false, null) ;
    }

    /**
     * Returns true when a download is already pending, has just been queued, or the file is
     * already cached on disk. Returns false when the map is missing, the URL is null or empty, or
     * no network is available. Example: a cached URL whose file still exists, with overwrite
     * false, gets status READY and an ALREADY_IN_CACHE broadcast and returns true without starting
     * any download.
     */
    public final boolean download(String urlFrom, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // If pending download exists, simply return true, to indicate we have a pending task to handle
        if (isPendingDownload(urlFrom)) {
            return true ;
        }
        boolean dataReady = false ;
        if (cacheMap != null && urlFrom != null && urlFrom.length() > 0) {
            // If overwrite has not been set, check if file exists.
            // If exists in cache, return its local path
            if (overwrite || !cacheMap.isCached(urlFrom) ||
                    !(new File(cacheMap.getPath(urlFrom))).exists()) {
                // Start download
                if (NetworkChecker.isNetworkAvailable()) {
                    dataReady = true;
                    // The order matters: status QUEUED, then the directory is created, then the
                    // temp path is stored. TO_PATH is read with getPath only after setItemPath has
                    // stored that path for this URL.
                    cacheMap.setStatus(urlFrom, CacheItem.Status.QUEUED);
                    (new File(cacheMap.getDirectory())).mkdirs();
                    String path = cacheMap.getTempPath(urlFrom);
                    cacheMap.setItemPath(urlFrom, path) ;
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI", urlFrom);
                    intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.TO_PATH", cacheMap.getPath(urlFrom));
                    intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.ACCEPT_HEADER", "audio/*") ;
                    intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUTOPLAY", autoplay) ;
                    // The cache name lets FileDownloaderReceiver recognize events that belong to a
                    // cache that is no longer current after a switch.
                    intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUDIO_CACHE_FILENAME", currentFileName) ;
                    intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.TIMESTAMP", System.currentTimeMillis()) ;
                    if (autoplayIntent != null) {
                        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUTOPLAY_INTENT", autoplayIntent) ;
                    }
                    // The OVERWRITE extra sent to FileDownloader is false whatever the overwrite
                    // argument is; that argument only decides whether a download starts at all.
                    intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.OVERWRITE", false) ;
                    ArrayList<String> wrongContentTypes = new ArrayList<>() ;
                    wrongContentTypes.add("text/html") ;
                    intent.putStringArrayListExtra("com.garsario.spbduet.tamilaudiosongs.extra.UNACCEPTABLE_MIME_TYPES", wrongContentTypes) ;
                    startService(intent);
                    // The pending download can be set immediately, it is cleared when the download ends
                    addPendingDownload(urlFrom);
                    // The notification starts with empty text; later PROGRESS events fill in the
                    // file name and the progress bar.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                }
            } else {
                dataReady = true ;
                cacheMap.setStatus(urlFrom, CacheItem.Status.READY);
                broadcastAlreadyInCache(urlFrom, cacheMap.getPath(urlFrom));
            }
        }
        return dataReady ;
    }

    /**
     * ArraySet keeps one entry per URL, so adding the same URL twice still needs only one removal
     * to clear it.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    public final void setItemFlag(String url, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(url, flag);
        }
    }

    /**
     * Returns true once a delete has been started or the file was already gone; the outcome
     * arrives later through the callback. Returns false for an empty URL or an uncached item.
     */
    public final boolean deleteItem(final String urlFrom) {
        // delete from cache if exists
        if (cacheMap != null && urlFrom != null && urlFrom.length() > 0
                && cacheMap.isCached(urlFrom)) {
            final String fLocalPath = cacheMap.getPath(urlFrom);
            if (fLocalPath != null && fLocalPath.length() > 0) {
                File deleteFile = new File(fLocalPath);
                // When the file is already gone, the item is reset at once, with flag false and
                // status READY, without a DELETED broadcast. Otherwise the same reset waits for
                // the background delete to succeed.
                if (deleteFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult (boolean success) {
                            if (success) {
                                cacheMap.setItemFlag(urlFrom, false);
                                cacheMap.setStatus(urlFrom, CacheItem.Status.READY) ;
                                broadcastDeleted(urlFrom, fLocalPath) ;
                            } else {
                                broadcastErrorMessage(urlFrom, getString(R.string.unable_to_delete_file, fLocalPath));
                            }
                        }
                    });
                    deleteTask.execute(fLocalPath);
                } else {
                    cacheMap.setItemFlag(urlFrom, false);
                    cacheMap.setStatus(urlFrom, CacheItem.Status.READY) ;
                }
            }
            // Also returns true when the stored path is null or empty, in which case nothing is
            // deleted or reset.
            return true ;
        }
        return false ;
    }

    /** ---------------------------------
     * Returns the cache item for given url
     */
    public final CacheItem getItem (String urlFrom) {
        // Falls back to CacheItem.empty() when no map is present, as after onDestroy has cleared
        // cacheMap.
        if (cacheMap != null) {
            return cacheMap.getItem(urlFrom);
        } else {
            return CacheItem.empty() ;
        }
    }

    /** ---------------------------------
     * Check if given url has an item in cacheMap
     */
    public final boolean hasItem (String urlFrom) {
        if (cacheMap != null) {
            return cacheMap.hasItem(urlFrom);
        } else {
            return false ;
        }
    }

    /** ---------------------------------
     * Check if given url is in cache
     */
    public final boolean isCached (String urlFrom) {
        if (cacheMap != null) {
            return cacheMap.isCached(urlFrom);
        } else {
            return false ;
        }
    }

    /**
     * This and the getters that follow return an empty string instead of null when no map is
     * present.
     */
    public final String getCachedPath(String urlFrom) {
        if (cacheMap != null) {
            return cacheMap.getPath(urlFrom) ;
        } else {
            return "" ;
        }
    }

    public final String getFilePath(String urlFrom) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(urlFrom);
        } else {
            return "" ;
        }
    }

    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory() ;
        } else {
            return "" ;
        }
    }

    /**
     * Uses the same extras as DOWNLOADED, so clients receive the local path of an existing file in
     * the same shape as that of a finished download.
     */
    private void broadcastAlreadyInCache(String from_url, String to_path) {
        Intent intent = new Intent() ;
        intent.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCache.broadcast.ALREADY_IN_CACHE") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI", from_url);
        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent) ;
    }

    final void broadcastDeleted(String from_url, String to_path) {
        Intent intent = new Intent() ;
        intent.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCache.broadcast.DELETED") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI", from_url);
        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent) ;
    }

    /**
     * Starts AudioCacheLoader with plain startService, and its results arrive in
     * AudioCacheLoaderReceiver. Only one name is tracked: loadFile("a") twice starts one loader,
     * while "a" then "b" starts two, and results for "a" are then ignored except a LOADED that
     * matches currentFileName.
     */
    final void loadFile (String fileName) {
        // Start loader only if not already loading the same file
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent reloadCacheIntent = new Intent(this, AudioCacheLoader.class);
            reloadCacheIntent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(reloadCacheIntent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * A request for the name already being saved is dropped. A different name starts another saver
     * and replaces savingFileName, so AudioCacheSaverReceiver then ignores the results of the
     * earlier save.
     */
    private void startSaver (String fileName, AudioCacheMap sourceAudioMap) {
        if (fileName != null && fileName.length() > 0 && sourceAudioMap != null) {
            // will start saver if not already running for same file
            if (!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // Put the relevant audioMap to static mem, because it can take time for the saver to actually start and receive params
                putCacheMap(fileName, sourceAudioMap) ;
                saverIntent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME", fileName) ;
                savingFileName = fileName ;
                // ContextCompat calls startForegroundService on Android O and later and
                // startService on older releases.
                ContextCompat.startForegroundService(this, saverIntent) ;
            }
        }
    }

    /** --------------------------------------------------------------------------------
     * @return Binder - AudioCacheService provides its own binder
     */
    @Override
    public IBinder onBind (Intent intent) {
        // Each bind creates a new ServiceBinder from this instance.
        return new ServiceBinder<>(this);
    }

    /* ------------------------------------------------------------ */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate() ;
        localBroadcastManager = LocalBroadcastManager.getInstance(this) ;
        // NetworkChecker gets the application context rather than the service itself; download()
        // consults it through isNetworkAvailable.
        NetworkChecker.context = getApplicationContext() ;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE) ;
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // id used in getNotificationBuilder. The channel has low importance, no badge, lights or
        // vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // If cacheMap is null or the empty map, set to a new instance
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cacheMap.statusListener = statusListener ;
        if (fileDownloaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.garsario.spbduet.tamilaudiosongs.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.garsario.spbduet.tamilaudiosongs.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.garsario.spbduet.tamilaudiosongs.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.garsario.spbduet.tamilaudiosongs.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.garsario.spbduet.tamilaudiosongs.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver() ;
            localBroadcastManager.registerReceiver(
                    fileDownloaderReceiver,
                    statusIntentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.garsario.spbduet.tamilaudiosongs.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT) ;
            saverReceiver = new AudioCacheSaverReceiver() ;
            localBroadcastManager.registerReceiver(
                    saverReceiver,
                    statusIntentFilter);
            // Resetting savingFileName here, and loadingFileName below, means a newly created
            // instance considers no save or load to be running.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter thawFilter = new IntentFilter("com.garsario.spbduet.tamilaudiosongs.AudioCacheLoader.broadcast.LOADED") ;
            thawFilter.addAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND") ;
            thawFilter.addAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheLoader.broadcast.CANCELLED") ;
            thawFilter.addAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheLoader.broadcast.ERROR") ;
            thawFilter.addCategory(Intent.CATEGORY_DEFAULT) ;
            loaderReceiver = new AudioCacheLoaderReceiver() ;
            localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    thawFilter) ;
            loadingFileName = "" ;
        }
        if (updaterReceiver == null) {
            IntentFilter thawFilter = new IntentFilter("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.broadcast.SAVED") ;
            thawFilter.addAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.broadcast.CANCELLED") ;
            thawFilter.addAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.broadcast.ERROR") ;
            thawFilter.addCategory(Intent.CATEGORY_DEFAULT) ;
            updaterReceiver = new AudioCacheUpdaterReceiver() ;
            localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    thawFilter) ;
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent() ;
        intent.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCache.broadcast.LOADED") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME", fileName) ;
        localBroadcastManager.sendBroadcast(intent) ;
    }

    /**
     * Used for both saver and loader cancellations; the intent carries only the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent() ;
        intent.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCache.broadcast.CANCELLED") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME", fileName) ;
        localBroadcastManager.sendBroadcast(intent) ;
    }

    // Saves the current cache map if it has changed since the last save
    private void saveCurrentFileIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap) ;
        }
    }

    /**
     * Compares wall-clock times in milliseconds. A change at 1000 after a save at 900 counts as
     * changed. If both are still 0, as in a new instance with no change, nothing is saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime ;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fileName ;
        if (action.equals("com.garsario.spbduet.tamilaudiosongs.AudioCache.action.START")) {
            // Nothing to do on start
        }
        if (action.equals("com.garsario.spbduet.tamilaudiosongs.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName. If that is empty too,
            // saveCache receives the null or empty name, and startSaver ignores it.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName ;
            }
            boolean checkDirty = intent.getBooleanExtra("com.garsario.spbduet.tamilaudiosongs.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED makes the save depend on hasChangedSinceSave; without that extra the
            // map is saved regardless.
            if (!checkDirty || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        }
        if (action.equals("com.garsario.spbduet.tamilaudiosongs.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // LOAD_CACHE only starts the loader and does not change currentFileName, so the LOADED
            // result switches the map only if the name already equals currentFileName.
            loadFile(fileName);
        }
        if (action.equals("com.garsario.spbduet.tamilaudiosongs.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        if (action.equals("com.garsario.spbduet.tamilaudiosongs.AudioCache.action.DOWNLOAD")) {
            String urlFrom = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI") ;
            boolean autoplay = intent.getBooleanExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUTOPLAY", false) ;
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUTOPLAY_INTENT") ;
            // The result of download is discarded on this path.
            download(
                    urlFrom,
                    intent.getBooleanExtra("com.garsario.spbduet.tamilaudiosongs.extra.OVERWRITE", false),
                    autoplay, autoplayIntent
            ) ;
        }
        if (action.equals("com.garsario.spbduet.tamilaudiosongs.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FROM_URI")) ;
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true so that onRebind is called
        return true;
    }

    /**
     * The receivers are unregistered first, so the final save started below has no receiver in
     * this instance to handle its result. cacheMap is then detached from the listeners before it
     * is dropped, although the same object may remain registered in the static cacheMaps.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null ;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver) ;
            saverReceiver = null;
            savingFileName = "" ;
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver) ;
            loaderReceiver = null;
            loadingFileName = "" ;
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver) ;
            updaterReceiver = null;
        }
        saveCurrentFileIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null ;
            cacheMap.mapListener = null ;
        }
        cacheMap = null ;
        super.onDestroy();
    }

    /**
     * Uses channel id "audio_cache", the channel created in onCreate. setOnlyAlertOnce keeps
     * repeated PROGRESS updates silent, and setOngoing keeps the notification from being swiped
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder ;
    }
    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE, used where no detail is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent() ;
        intent.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCache.broadcast.ERROR") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILE", "") ;
        localBroadcastManager.sendBroadcast(intent) ;
    }
    /**
     * Carries both the readable message and the URL or file it concerns, unlike broadcastError.
     */
    final void broadcastErrorMessage(String messageFile, String errorMessage) {
        Intent intent = new Intent() ;
        intent.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCache.broadcast.ERROR") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.ERROR_MESSAGE", errorMessage) ;
        intent.putExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILE", messageFile) ;
        localBroadcastManager.sendBroadcast(intent) ;
    }
}
