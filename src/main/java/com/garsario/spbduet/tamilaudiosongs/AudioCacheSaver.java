/*
 * Saves the cache map registered for a filename on a background thread and reports the outcome as
 * a local broadcast. onStartCommand records each request in lastRequest and, on Android O and
 * later, puts the service in the foreground with a low-importance saving notification. A CANCEL
 * action is handled at once on the main thread: it cancels the running task and stops the service
 * without being queued. Other requests go to onHandleIntent, which fetches the map from
 * AudioCacheService.getCacheMap, saves it under a CancelSignal and sends CANCELLED, SAVED or
 * ERROR. onDestroy cancels any save still in progress and leaves the foreground.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
  /**
   * These ids match AudioCacheUpdater's, so both services post to one channel and one notification
   * slot.
   */
  private static String channelId = "audio_cache";
  private static int notificationId = R.id.audio_cache_save_notification;

  private LocalBroadcastManager broadcastManager;

  // Set on the worker thread and cancelled or cleared on the main thread.
  private volatile CancellableTask task;
  /**
   * True while startForeground is in effect, so onDestroy and onHandleIntent call stopForeground
   * only when the notification is up.
   */
  private boolean isForeground;
  // The request that onStartCommand took last: no other request is queued behind it.
  private volatile Intent lastRequest;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);

    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // onCreate runs before the first onStartCommand, so the channel exists by the time
    // startForeground posts to channelId.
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
    if (task != null) {
      task.cancel();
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
    String filename = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME");
    Intent broadcast;
    boolean sent = false;

    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    // A missing or empty filename, or no map for it, skips the save and leaves sent false, which
    // leads to the ERROR broadcast.
    if (map != null && filename != null && filename.length() > 0) {
      // Kept in a local too, since onDestroy on the main thread may clear the field meanwhile.
      CancellableTask saveTask = new CancelSignal();
      task = saveTask;
      try {
        map.save(this, filename, saveTask);
        // When save returns without throwing, the task's flag alone decides between CANCELLED and
        // SAVED.
        if (saveTask.isCancelled()) {
          broadcast = new Intent();
          broadcast.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheSaver.broadcast.CANCELLED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The request's extras, such as FILENAME, go with the broadcast so receivers can tell
          // which save it is about.
          if (intent != null) broadcast.putExtras(intent.getExtras());
          broadcastManager.sendBroadcast(broadcast);
        } else {
          broadcast = new Intent();
          broadcast.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheSaver.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null) broadcast.putExtras(intent.getExtras());
          broadcastManager.sendBroadcast(broadcast);
        }
        // Marks either outcome as reported so ERROR is not sent as well; an IOException skips this
        // and ends in ERROR.
        sent = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // an error is reported when the cache could not be saved
    if (!sent) {
      broadcast = new Intent();
      broadcast.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheSaver.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) broadcast.putExtras(intent.getExtras());
      broadcastManager.sendBroadcast(broadcast);
    }
    // Drops the notification that onStartCommand showed, unless a later request is still queued.
    if (isForeground && intent == lastRequest) {
      stopForeground(true);
      isForeground = false;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      // Stored before the request is queued: with requests A then B, handling A finds lastRequest
      // == B and keeps the notification up for B.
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
        // This runs before the action check, so even a CANCEL request enters the foreground
        // briefly before it is dropped below.
        isForeground = true;
        startForeground(notificationId, notification);
      }

      String action = intent.getAction();
      if (action != null) {
        if (action.equals("com.garsario.spbduet.tamilaudiosongs.AudioCacheSaver.action.CANCEL")) {
          if (task != null) task.cancel();
          stopForeground(true);
          isForeground = false;
          stopSelf();
          // Not queued: the worker has no request to handle for it.
          return START_NOT_STICKY;
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
