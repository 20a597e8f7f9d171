/*
 * Runs each request on the IntentService worker thread: it loads the file named by the FILENAME
 * extra into a new AudioCacheMap, registers the map with AudioCacheService unless the load was
 * cancelled, and broadcasts an action ending in the result. The task field is the only state it
 * shares with the main thread, which cancels the task on a CANCEL request or on destroy.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the AudioCacheMap saved under a filename, registers it with AudioCacheService and reports
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as a local broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

  private LocalBroadcastManager broadcastManager;

  // Set on the worker thread and cancelled or cleared on the main thread.
  private volatile CancellableTask task;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    if (task != null) {
      task.cancel();
      task = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A CANCEL request is handled in onStartCommand, so on the worker it ends here without any
    // broadcast, as a null intent does.
    if (intent == null
        || "com.garsario.spbduet.tamilaudiosongs.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.garsario.spbduet.tamilaudiosongs.extra.FILENAME");
    // Stays ERROR for a missing or empty filename and for any IOException other than
    // FileNotFoundException.
    String result = "ERROR";
    if (filename != null && filename.length() > 0) {
      AudioCacheMap map = new AudioCacheMap();
      // Kept in a local too, since onDestroy on the main thread may clear the field meanwhile.
      CancellableTask loadTask = new CancelSignal();
      task = loadTask;
      try {
        map.load(this, filename, loadTask);
        // load returns normally when it is cancelled partway, so only this flag marks the map as
        // partial, and a partial map is never registered.
        if (loadTask.isCancelled()) {
          result = "CANCELLED";
        } else {
          AudioCacheService.putCacheMap(filename, map);
          result = "LOADED";
        }
      } catch (FileNotFoundException e) {
        result = "FILE_NOT_FOUND";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent();
    broadcast.setAction("com.garsario.spbduet.tamilaudiosongs.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The request's extras, FILENAME among them, go out with the answer so that a receiver can
    // match it to its request.
    if (intent.getExtras() != null) broadcast.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null
        && "com.garsario.spbduet.tamilaudiosongs.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
      // Runs on the main thread while the worker may be loading.
      if (task != null) task.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
