/*
 * Drives AudioCacheService and its worker services through the Host harness, then checks recorded
 * broadcasts, maps read back from disk and worker state. Requests arrive as intents via host.send
 * or host.start, and host.run is called before checks that depend on later work. awaitTask reads a
 * worker's private task field by reflection to catch it mid-job before cancelling or destroying
 * it. big() supplies a 300000-item map so that saves and loads last long enough to be cut off.
 * Extras are read back with Host.PREFIX before the short name.
 */
package com.garsario.spbduet.tamilaudiosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    final Host host = new Host();
    final AudioCacheService service = host.service(AudioCacheService.class);
    /**
     * Records every cache broadcast in arrival order; Host.last gives the short name of the
     * newest, such as SAVED.
     */
    final List<Intent> cache = host.record("AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
            "AudioCache.broadcast.ERROR", "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.STATUS_CHANGE");

    /**
     * Reads a saved file with a fresh map instead of the service, so assertions check what is on
     * disk.
     */
    AudioCacheMap read(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.load(host.app, name, null);
        return map;
    }

    @Test
    public void saveCacheWritesTheMapUnlessUnchanged() throws Exception {
        service.setItemStatusAt("http://s/a", 5, CacheItem.Status.DOWNLOADED);
        host.send(AudioCacheService.class, "AudioCache.action.SAVE_CACHE", "extra.FILENAME", "save1");
        assertEquals("SAVED", Host.last(cache));
        assertEquals(5, read("save1").getItem("http://s/a").size);
        int received = cache.size();
        // With ONLY_IF_CHANGED and nothing changed since the last save, no broadcast is sent at
        // all, so the count doesn't move.
        host.send(AudioCacheService.class, "AudioCache.action.SAVE_CACHE", "extra.FILENAME", "save1",
                "extra.ONLY_IF_CHANGED", true);
        assertEquals(received, cache.size());

        service.switchCache("save2", true);
        service.setItemFlag("http://s/b", true);
        // An empty FILENAME saves to the current file, which is save2 after the switch above.
        host.send(AudioCacheService.class, "AudioCache.action.SAVE_CACHE", "extra.FILENAME", "");
        assertTrue(read("save2").isCached("http://s/b"));
    }

    @Test
    public void loadingASavedCacheKeepsTheChangesMadeMeanwhile() throws Exception {
        AudioCacheMap saved = new AudioCacheMap();
        saved.setItemFlag("http://s/old", true);
        saved.save(host.app, "load1", null);
        service.switchCache("load1", true);
        // This flag is set after the switch but before the load runs, and it must survive the
        // loaded file coming in.
        service.setItemFlag("http://s/new", true);
        host.run();
        assertEquals("LOADED", Host.last(cache));
        assertTrue(service.isCached("http://s/old") && service.isCached("http://s/new"));

        // A file other than the current one loads again on each request
        for (String url : new String[] {"http://s/first", "http://s/second"}) {
            saved.setItemFlag(url, true);
            saved.save(host.app, "load2", null);
            host.send(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", "extra.FILENAME", "load2");
        }
        // The map held under load2 shows the second write, so the repeated load was not skipped.
        assertTrue(AudioCacheService.getCacheMap("load2").isCached("http://s/second"));

        // A file name that was never saved ends in an ERROR broadcast.
        host.send(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", "extra.FILENAME", "missing1");
        assertEquals("ERROR", Host.last(cache));
    }

    @Test
    public void mergeAndDeleteTakesAnotherFilesItemsAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setItemFlag("http://s/m", true);
        other.save(host.app, "merge1", null);
        service.switchCache("merge2", false);
        // Sent straight to the loader with no action; the last broadcast names merge1, the file
        // merged, not the current merge2.
        host.send(AudioCacheLoader.class, null, "extra.FILENAME", "merge1", "extra.MERGE_AND_DELETE", true);
        assertEquals("merge1", cache.get(cache.size() - 1).getStringExtra(Host.PREFIX + "extra.FILENAME"));
        assertTrue(service.isCached("http://s/m"));
        // After the merge, merge1 is deleted and recorded in the AudioCacheService preferences
        // under notfound_ plus its name.
        assertFalse(host.app.getFileStreamPath("merge1").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_merge1", false));
    }

    @Test
    public void cancelWhileSavingOrLoadingIsPassedOn() throws Exception {
        // The service map is big, so the cancel1 save runs long, and cancel2 is written from it
        // first so the loader has a large file to read.
        service.cacheMap = big();
        service.cacheMap.save(host.app, "cancel2", null);
        cancelWhileWorking(AudioCacheSaver.class, "SAVE_CACHE", "cancel1");
        cancelWhileWorking(AudioCacheLoader.class, "LOAD_CACHE", "cancel2");
    }

    private void cancelWhileWorking(Class<? extends Service> worker, String action, String file) throws Exception {
        host.start(AudioCacheService.class, "AudioCache.action." + action, "extra.FILENAME", file).deliver();
        // Waits until the worker's task field is set, so the cancel below arrives mid-job.
        awaitTask(worker, 1);
        // The cancel action is named after the worker class, as in AudioCacheSaver.action.CANCEL.
        host.send(worker, worker.getSimpleName() + ".action.CANCEL");
        assertEquals("CANCELLED", Host.last(cache));
        // The CANCELLED broadcast carries the name of the file that was being worked on.
        assertEquals(file, cache.get(cache.size() - 1).getStringExtra(Host.PREFIX + "extra.FILENAME"));
    }

    @Test
    public void aWorkerDestroyedWhileWorkingReportsCancelled() throws Exception {
        // gone1 exists only in memory, for the saver; gone2 is on disk for the loader and the
        // updater.
        AudioCacheService.putCacheMap("gone1", big());
        big().save(host.app, "gone2", null);
        List<Intent> ends = host.record("AudioCacheSaver.broadcast.CANCELLED", "AudioCacheLoader.broadcast.CANCELLED",
                "AudioCacheUpdater.broadcast.CANCELLED");
        host.start(AudioCacheSaver.class, null, "extra.FILENAME", "gone1");
        awaitTask(AudioCacheSaver.class, 1);
        // The system destroys a worker once it has stopped itself, as on a cancel
        host.destroy(AudioCacheSaver.class).run();
        host.start(AudioCacheLoader.class, null, "extra.FILENAME", "gone2");
        awaitTask(AudioCacheLoader.class, 1);
        host.destroy(AudioCacheLoader.class).run();
        host.start(AudioCacheUpdater.class, "AudioCacheUpdater.action.SET_DOWNLOADED",
                "extra.AUDIO_CACHE_FILENAME", "gone2", "extra.KEY", "http://s/u", "extra.PATH", "/x/u.wav");
        awaitTask(AudioCacheUpdater.class, 1);
        host.destroy(AudioCacheUpdater.class).run();
        // Each worker reports CANCELLED on its own broadcast; Host.names joins the short names,
        // each followed by a space.
        assertEquals("CANCELLED CANCELLED CANCELLED ", Host.names(ends));
        assertFalse(read("gone2").hasItem("http://s/u"));
    }

    // A map that takes a while to save or load
    static AudioCacheMap big() {
        // The size limit equals the item count, so nothing is evicted while filling, and no
        // eviction callback is given.
        AudioCacheMap big = new AudioCacheMap(300000, null);
        for (int i = 0; i < 300000; i++) {
            big.setItemSize("http://s/" + i, i);
        }
        return big;
    }

    // Hands the started intents to the worker and waits until its nth task runs
    private void awaitTask(Class<? extends Service> worker, int n) throws Exception {
        host.deliver();
        Field field = worker.getDeclaredField("task");
        field.setAccessible(true);
        // Counts each new non-null task object, sleeping 1 ms between reads; with n = 2 it returns
        // once a second task replaces the first.
        for (Object task = null, now; n > 0; Thread.sleep(1)) {
            now = field.get(host.service(worker));
            if (now != null && now != task) {
                task = now;
                n--;
            }
        }
    }

    @Test
    public void queuedSavesStayInTheForeground() throws Exception {
        AudioCacheService.putCacheMap("queued", big());
        host.start(AudioCacheSaver.class, null, "extra.FILENAME", "queued");
        host.start(AudioCacheSaver.class, null, "extra.FILENAME", "queued");
        // Two saves of one name are queued; the saver must stay in the foreground while the second
        // is pending, and leave it only after host.run lets both finish.
        awaitTask(AudioCacheSaver.class, 2);
        ShadowService saver = shadowOf(host.service(AudioCacheSaver.class));
        assertFalse(saver.isForegroundStopped());
        host.run();
        assertTrue(saver.isForegroundStopped());
    }

    @Test
    public void updaterMarksAUrlDownloadedInASavedFile() throws Exception {
        List<Intent> updater = host.record("AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR");
        host.send(AudioCacheUpdater.class, "AudioCacheUpdater.action.SET_DOWNLOADED",
                "extra.AUDIO_CACHE_FILENAME", "upd1", "extra.KEY", "http://s/u", "extra.PATH", "/x/u.wav");
        assertEquals("SAVED", Host.last(updater));
        AudioCacheMap map = read("upd1");
        assertTrue(map.isCached("http://s/u"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("http://s/u").status);

        // An empty KEY makes the update fail with ERROR and leaves the earlier path on disk
        // unchanged.
        host.send(AudioCacheUpdater.class, "AudioCacheUpdater.action.SET_DOWNLOADED",
                "extra.AUDIO_CACHE_FILENAME", "upd1", "extra.KEY", "", "extra.PATH", "/y/u.wav");
        assertEquals("ERROR", Host.last(updater));
        assertEquals("/x/u.wav", read("upd1").getPath("http://s/u"));
    }

    @Test
    public void pastItsSizeTheServiceTellsOfTheDroppedFile() throws Exception {
        File song = new File(host.app.getFilesDir(), "song.wav");
        song.createNewFile();
        // song.wav can be deleted, but folder is a non-empty directory whose delete is expected to
        // fail.
        File folder = new File(host.app.getFilesDir(), "folder");
        new File(folder, "file").mkdirs();
        for (File file : new File[] {song, folder}) {
            service.cacheMap.setItemPath(file.getName(), file.getPath());
            service.setItemFlag(file.getName(), true);
        }
        // DEFAULT_CACHE_SIZE more items push both cached entries out of the map.
        for (int i = 0; i < AudioCacheService.DEFAULT_CACHE_SIZE; i++) {
            service.setItemSize("http://s/" + i, i);
        }
        host.run();
        assertFalse(song.exists() || service.hasItem("song.wav"));
        // The first broadcast names the dropped song; the second carries the failure message
        // formatted with the folder's path.
        assertEquals("song.wav", cache.get(0).getStringExtra(Host.PREFIX + "extra.FROM_URI"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                cache.get(1).getStringExtra(Host.PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientAsksTheServiceItself() {
        // Null is passed as the intent; the cast holds because the binder returned wraps the
        // service itself.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
        assertSame(service, bound);
        bound.setStatus("http://s/q", CacheItem.Status.QUEUED);
        host.run();
        // A status set through the bound service is broadcast with the status name in STATUS.
        assertEquals("QUEUED", cache.get(0).getStringExtra(Host.PREFIX + "extra.STATUS"));
        bound.setItemStatusAt("http://s/q", 7, CacheItem.Status.READY);
        bound.setItemFlag("http://s/q", true);
        assertTrue(bound.hasItem("http://s/q") && bound.isCached("http://s/q"));
        assertEquals(7, bound.getItem("http://s/q").size);
        // The file path for a url sits directly in getCachePath().
        assertEquals(bound.getCachePath(), new File(bound.getFilePath("http://s/q")).getParent());
    }
}

