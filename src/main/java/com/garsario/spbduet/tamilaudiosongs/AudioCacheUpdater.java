/*
 * Marks one item of a saved cache map as downloaded and writes the map back, reporting CANCELLED,
 * SAVED or ERROR as local broadcasts that carry the request's extras. onStartCommand records each
 * request in lastRequest, enters the foreground on Android O and later, and on CANCEL cancels the
 * running task and stops the service. For SET_DOWNLOADED, onHandleIntent loads the map from the
 * file named in the request, then sets the path, flag and DOWNLOADED status for the key, then
 * saves it. The task field holds whichever load or save is running so that onDestroy and CANCEL
 * can cancel it.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
  private static String channelId = "audio_cache";
  private static int notificationId = R.id.audio_cache_save_notification;

  private LocalBroadcastManager broadcastManager;

  // Set and cleared on the worker thread, and cancelled or cleared on the main thread.
  private volatile CancellableTask task;
  private boolean isForeground;
  // The request that onStartCommand took last: no other request is queued behind it.
  private volatile Intent lastRequest;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);

    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String name = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      mChannel.setShowBadge(false);
      mChannel.enableLights(false);
      mChannel.enableVibration(false);
      mNotifyMgr.createNotificationChannel(mChannel);
    }
  }

  @Override
  public void onDestroy() {
    // Reads the field once, so the null check and cancel act on the same task even if the worker
    // thread replaces or clears the field in between.
    CancellableTask running = task;
    if (running != null) {
      running.cancel();
      task = null;
    }
    if (isForeground) {
      stopForeground(true);
      isForeground = false;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Every early exit breaks out of this labeled block, so the foreground cleanup after it is
    // always reached.
    handle:
    if (intent != null) {
      String action = intent.getAction();
      // Any other action, or none, does no work and goes straight to the foreground check.
      if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
        String filename =
            intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.AUDIO_CACHE_FILENAME");
        // Filename, key and path are checked in that order and each must be non-empty; with a
        // valid filename but an empty KEY, ERROR is sent and the map is never loaded.
        if (filename == null || filename.length() <= 0) {
          broadcastError(intent);
          break handle;
        }
        String key = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.KEY");
        if (key == null || key.length() <= 0) {
          broadcastError(intent);
          break handle;
        }
        String path = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.PATH");
        if (path == null || path.length() <= 0) {
          broadcastError(intent);
          break handle;
        }
        // Starts from a fresh map on every request; if load throws FileNotFoundException, this
        // fresh map is updated and saved as is.
        AudioCacheMap map = new AudioCacheMap();
        // Load and save each keep their task in a local too, since onDestroy on the main thread
        // may clear the field meanwhile.
        CancellableTask loadTask = new CancelSignal();
        task = loadTask;
        // FileNotFoundException must be caught before its superclass IOException, so a missing
        // file carries on while any other read failure sends ERROR.
        try {
          map.load(this, filename, loadTask);
          // A cancelled load sends CANCELLED and leaves before anything is changed or saved.
          if (loadTask.isCancelled()) {
            broadcastCancelled(intent);
            task = null;
            break handle;
          }
          task = null;
        } catch (FileNotFoundException e) {
          // no saved cache yet: continue with the new map
        } catch (IOException e) {
          e.printStackTrace();
          broadcastError(intent);
          task = null;
          break handle;
        }
        // All three updates use the same key and change only the in-memory map until the save
        // below succeeds.
        map.setItemPath(key, path);
        map.setItemFlag(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);

        if (filename != null && filename.length() > 0) {
          CancellableTask saveTask = new CancelSignal();
          task = saveTask;
          try {
            map.save(this, filename, saveTask);
            // As with loading, a save that returns is checked for cancellation and sends CANCELLED
            // instead of SAVED.
            if (saveTask.isCancelled()) {
              broadcastCancelled(intent);
              break handle;
            } else {
              task = null;
              Intent broadcast = new Intent();
              broadcast.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.broadcast.SAVED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The extras, including KEY and PATH, let receivers tell which item was saved.
              if (intent != null) broadcast.putExtras(intent.getExtras());
              broadcastManager.sendBroadcast(broadcast);
              break handle;
            }
          } catch (IOException e) {
            e.printStackTrace();
            broadcastError(intent);
            break handle;
          }
        }
        broadcastError(intent);
      } else if ("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.action.CANCEL".equals(action)) {}
    }
    // Drops the notification that onStartCommand showed, unless a later request is still queued.
    if (isForeground && intent == lastRequest) {
      stopForeground(true);
      isForeground = false;
    }
  }

  /**
   * Reports a cancelled load or save, copying the request's extras so receivers can match it to
   * the request.
   */
  private void broadcastCancelled(Intent intent) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) broadcast.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Reports a missing extra or a failed load or save, with the request's extras copied.
   */
  private void broadcastError(Intent intent) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) broadcast.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      // Stored before queuing so onHandleIntent can tell whether a later request is still waiting
      // behind the one it handled.
      lastRequest = intent;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification notification =
            new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setContentText("")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
        isForeground = true;
        startForeground(notificationId, notification);
      }

      String action = intent.getAction();
      if (action != null) {
        // Unlike AudioCacheSaver, the CANCEL request still goes to super and is queued; when
        // onHandleIntent reaches it, only the foreground check runs.
        if (action.equals("com.garsario.spbduet.tamilaudiosongs.AudioCacheUpdater.action.CANCEL")) {
          CancellableTask running = task;
          if (running != null) running.cancel();
          stopForeground(true);
          isForeground = false;
          stopSelf();
          return super.onStartCommand(intent, flags, startId);
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
