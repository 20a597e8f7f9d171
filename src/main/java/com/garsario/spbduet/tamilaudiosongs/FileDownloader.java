/*
 * Each request runs on the IntentService worker thread. It checks the FROM_URI and TO_PATH extras,
 * opens an HTTP connection with an optional Accept header, and refuses a non-200 reply or a
 * content type listed as unacceptable. It then copies the body to the file in 8 KiB reads. Every
 * broadcast is built by result and send, so it carries the request's extras under an action ending
 * in FileDownloader.broadcast. and the result. The task field lets a CANCEL request, handled on
 * the main thread, or onDestroy stop the copy loop.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP and reports DOWNLOADING, PROGRESS, then DOWNLOADED,
 * ERROR or CANCELLED as local broadcasts carrying the request's extras.
 */
public class FileDownloader extends IntentService {
  private static final String PREFIX = "com.garsario.spbduet.tamilaudiosongs.";
  // Bytes read between two PROGRESS broadcasts
  private static final long PROGRESS_STEP = 64 * 1024;

  private LocalBroadcastManager broadcastManager;

  // Set on the worker thread and cancelled or cleared on the main thread.
  private volatile CancellableTask task;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stops a copy that is still running, and the loop then deletes the partial file.
    if (task != null) {
      task.cancel();
      task = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A CANCEL intent is acted on in onStartCommand, so when it reaches the worker it only ends
    // here.
    if (intent == null || (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
      return;
    }
    String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
    String to = intent.getStringExtra(PREFIX + "extra.TO_PATH");
    if (from == null || from.length() == 0 || to == null || to.length() == 0) {
      // Sent without a DOWNLOADING broadcast first, since no download was started.
      broadcastError(intent, "Nothing to download");
      return;
    }
    // Kept in a local too, since onDestroy on the main thread may clear the field meanwhile.
    CancellableTask downloadTask = new CancelSignal();
    task = downloadTask;
    send(result(intent), "DOWNLOADING");
    File file = new File(to);
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(from).openConnection();
      String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // A failed reply stops before the file is opened, so an existing file at TO_PATH is left
      // alone.
      if (code != HttpURLConnection.HTTP_OK) {
        broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
        return;
      }
      String type = connection.getContentType();
      ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
      // The type is cut at ';', trimmed and lower-cased, so "Audio/MPEG; charset=x" is checked as
      // "audio/mpeg" and the list must hold lower-case types.
      if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
        broadcastError(intent, "Unacceptable content type " + type);
        return;
      }
      // This is -1 when the server gives no length, and then only the 64 KiB step triggers
      // PROGRESS.
      long total = connection.getContentLengthLong();
      long read = 0;
      long reported = 0;
      byte[] buffer = new byte[8192];
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        // The loop ends at the end of the stream or on a cancel, and a cancel is seen only between
        // reads.
        for (int n; (n = in.read(buffer)) > 0 && !downloadTask.isCancelled(); ) {
          out.write(buffer, 0, n);
          read += n;
          // For example, a 100000-byte body read in full 8192-byte chunks reports at 65536 and
          // again at 100000, when read equals total.
          if (read - reported >= PROGRESS_STEP || read == total) {
            reported = read;
            Intent progress = result(intent);
            progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", read);
            progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
            send(progress, "PROGRESS");
          }
        }
      }
      // A cancelled copy deletes the partial file, so only a complete download stays at TO_PATH.
      if (downloadTask.isCancelled()) {
        file.delete();
        send(result(intent), "CANCELLED");
      } else {
        send(result(intent), "DOWNLOADED");
      }
    } catch (IOException e) {
      // Any I/O failure, including a malformed URL, deletes whatever file was started and reports
      // the exception's text.
      file.delete();
      broadcastError(intent, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private void broadcastError(Intent intent, String message) {
    Intent broadcast = result(intent);
    broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
    send(broadcast, "ERROR");
  }

  // A result broadcast carrying the request's extras
  private Intent result(Intent intent) {
    Intent broadcast = new Intent();
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent.getExtras() != null) broadcast.putExtras(intent.getExtras());
    return broadcast;
  }

  private void send(Intent broadcast, String result) {
    broadcast.setAction(PREFIX + "FileDownloader.broadcast." + result);
    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
      // Runs on the main thread while the worker may be downloading.
      if (task != null) task.cancel();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
