/*
 * Tests how the audio cache service downloads songs, skips ones it already has, fires an autoplay
 * intent, reports refused types and HTTP errors, stays idle without a network, shows progress
 * until cancelled, saves into the cache that started a download, and deletes files. The
 * constructor writes a 100000-byte song and an HTML page under the app cache's "www" folder and
 * serves them with SongServer on a free port. Each test drives AudioCacheService through Host. It
 * then checks the local broadcasts collected in got, the cache map and the files on disk. stop
 * shuts the server down after every test.
 */
package com.garsario.spbduet.tamilaudiosongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Field initializers run in order, so Host must exist before the service and the recorder that
     * use it.
     */
    final Host host = new Host();
    final AudioCacheService service = host.service(AudioCacheService.class);
    /**
     * Live list that grows as matching local broadcasts arrive; tests read it in arrival order.
     */
    final List<Intent> got = host.record("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
            "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED");
    final byte[] song = new byte[100000];
    final HttpServer server;
    final String url;

    public DownloadTest() throws Exception {
        File root = new File(host.app.getCacheDir(), "www");
        root.mkdirs();
        // One non-zero byte lets the byte-for-byte comparison tell the served content from a
        // zero-filled file of the same length.
        song[7] = 7;
        Files.write(new File(root, "song.wav").toPath(), song);
        Files.write(new File(root, "page.html").toPath(), "<html></html>".getBytes());
        // Port 0 lets the system choose a free port; url is built from the port the server
        // actually bound.
        server = SongServer.start(0, root);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Sends a DOWNLOAD intent for a file under the server root and runs it to completion, so
     * broadcasts are in got when this returns.
     */
    void download(String file) {
        host.send(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "extra.FROM_URI", url + file);
    }

    @Test
    public void downloadFetchesTheSongShowingProgressThenSavesTheCache() throws Exception {
        // Names the cache file "dl", which is reloaded at the end to prove the map reached
        // storage.
        service.switchCache("dl", false);
        download("song.wav");
        // The regex requires these three broadcasts in this order, with any others between them.
        assertTrue(Host.names(got).matches(".*DOWNLOADING.*DOWNLOADED.*SAVED.*"));
        // reduce((a, b) -> b) keeps the last PROGRESS broadcast; get() throws if none was sent.
        Intent progress = got.stream().filter(i -> i.getAction().endsWith("PROGRESS")).reduce((a, b) -> b).get();
        // The final progress must equal the full 100000 bytes, both as bytes read and as the
        // total.
        assertEquals(100000L, progress.getLongExtra(Host.PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(100000L, progress.getLongExtra(Host.PREFIX + "extra.TOTAL_BYTES", 0));
        String path = Host.extra(got, "DOWNLOADED", "TO_PATH");
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(service.getCachePath()) && service.isCached(url + "song.wav"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A fresh map loaded from "dl" proves the cached entry was written out, not only held in
        // memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, "dl", null);
        assertTrue(saved.isCached(url + "song.wav"));
    }

    @Test
    public void aCachedSongIsNotFetchedAgain() throws Exception {
        // Registers an empty file as the cached copy, so download() returns true without
        // contacting the server.
        File file = new File(host.app.getFilesDir(), "song.wav");
        file.createNewFile();
        service.cacheMap.setItemPath(url + "song.wav", file.getPath());
        service.setItemFlag(url + "song.wav", true);
        assertTrue(service.download(url + "song.wav", false, false, null));
        host.run();
        // Only ALREADY_IN_CACHE arrives, with a trailing space from Host.names, and no foreground
        // notification is ever posted.
        assertEquals("ALREADY_IN_CACHE ", Host.names(got));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void autoplaySendsThePendingIntentWhenTheDownloadEnds() {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(Host.PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(Host.PREFIX + "extra.FROM_URI", url + "song.wav")
                .putExtra(Host.PREFIX + "extra.AUTOPLAY", true)
                .putExtra(Host.PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        host.run();
        // The autoplay PendingIntent goes out as an ordinary app broadcast, so it appears in the
        // shadow application's broadcast intents rather than in got.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aRefusedTypeOrAnHttpErrorIsAnError() {
        // The server sends page.html as text/html; the error names that type and the item's status
        // becomes ERROR.
        download("page.html");
        assertTrue(Host.extra(got, "ERROR", "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url + "page.html").status);
        download("missing.wav");
        // A missing file gives an error starting with the HTTP status, and no file is left at the
        // cached path.
        assertTrue(Host.extra(got, "ERROR", "FILE").startsWith("HTTP 404"));
        assertFalse(new File(service.getCachedPath(url + "missing.wav")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutNetworkNothingIsFetched() {
        // A null active network stands for no connection: download() returns false and starts no
        // service.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url + "song.wav", false, false, null));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /**
     * The handler announces 140000 bytes but sends only 70000. It holds the rest until the test
     * cancels, or for at most 5 seconds.
     */
    @Test
    public void aRunningDownloadShowsItsProgressUntilCancelled() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 140000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[70000]);
            out.flush();
            sent.countDown();
            try {
                cancelled.await(5, TimeUnit.SECONDS);
                out.write(new byte[70000]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        slow.start();
        String slowUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.wav";
        service.download(slowUrl, false, false, null);
        // deliver() only hands the intent over, so the transfer continues on its own thread while
        // the test polls.
        host.deliver();
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Polls up to 1000 times at 5 ms, about 5 seconds. Each pass idles the main looper so
        // posted notification updates land, and the loop stops once progress is non-zero.
        for (int i = 0; i < 1000 && (shown == null || shown.extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        }
        assertEquals(65536, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // The progress maximum comes from the 140000-byte length the handler declared.
        assertEquals(140000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Cancels through the downloader's own onStartCommand with an arbitrary start id, while
        // the transfer is still waiting on the server.
        host.service(FileDownloader.class).onStartCommand(
                new Intent(Host.PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class), 0, 99);
        // Releases the handler so it can finish once the cancel has been requested.
        cancelled.countDown();
        host.run();
        slow.stop(0);
        assertEquals("CANCELLED", Host.last(got));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slowUrl).status);
        // Cancelling removes the download notification and marks the item CANCELLED.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsSavedThere() throws Exception {
        // The download starts under "first", and the cache is switched to "second" before any work
        // runs.
        service.switchCache("first", false);
        service.download(url + "song.wav", false, false, null);
        service.switchCache("second", false);
        host.run();
        assertTrue(Host.names(got).contains("DOWNLOADED"));
        AudioCacheMap first = new AudioCacheMap();
        first.load(host.app, "first", null);
        // The result lands in the "first" file and not in the now-current map.
        assertTrue(first.isCached(url + "song.wav") && !service.hasItem(url + "song.wav"));
    }

    @Test
    public void deleteRemovesTheFileOrTellsWhyNot() {
        download("song.wav");
        String path = service.getCachedPath(url + "song.wav");
        // DELETED carries the path that was removed; afterwards neither the file nor the cache
        // entry remains.
        host.send(AudioCacheService.class, "AudioCache.action.DELETE", "extra.FROM_URI", url + "song.wav");
        assertEquals(path, Host.extra(got, "DELETED", "TO_PATH"));
        assertFalse(new File(path).exists() || service.isCached(url + "song.wav"));

        // mkdirs makes "file" a directory, so the registered item path is a non-empty folder and
        // deleting it is expected to fail.
        File folder = new File(host.app.getFilesDir(), "folder");
        new File(folder, "file").mkdirs();
        service.cacheMap.setItemPath("http://s/f", folder.getPath());
        service.setItemFlag("http://s/f", true);
        service.deleteItem("http://s/f");
        host.run();
        // The ERROR broadcast carries unable_to_delete_file formatted with the folder's path.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()), Host.extra(got, "ERROR", "ERROR_MESSAGE"));
    }
}
