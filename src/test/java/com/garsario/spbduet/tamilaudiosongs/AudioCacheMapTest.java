/*
 * Checks AudioCacheMap through its public calls alone, with real files under the Robolectric app's
 * files directory, so evictions, saves and loads touch disk. Each test builds its own maps. The
 * round-trip test reuses the file name rt across its saves, so its steps depend on their order.
 */
package com.garsario.spbduet.tamilaudiosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pastItsSizeTheLeastRecentlyUsedItemAndItsFileGo() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A size of 2 with a callback that records url and success; a third distinct key forces
        // one eviction.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        File a = new File(context.getFilesDir(), "a");
        File b = new File(context.getFilesDir(), "b");
        for (File file : new File[] {a, b}) {
            file.createNewFile();
            map.setItemPath(file.getName(), file.getPath());
            map.setItemFlag(file.getName(), true);
        }
        // Reading a makes b the least recently used, so adding c evicts b and not a.
        map.getItem("a");
        // setStatus on an unknown key adds it, which is what pushes the map past its size of 2.
        map.setStatus("c", CacheItem.Status.QUEUED);
        // Success is true here because b's file existed and was deleted along with its item.
        assertEquals(List.of("b true"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists() && map.isCached("a") && map.hasItem("c") && !map.hasItem("b"));
    }

    @Test
    public void mergeTakesOverTheOtherMapsItemsAsCopies() {
        AudioCacheMap map = new AudioCacheMap();
        AudioCacheMap other = new AudioCacheMap();
        map.setItemPath("x", "/mine");
        other.setItemPath("x", "/theirs");
        other.setItemFlag("y", true);
        map.mergeFrom(other);
        // Changing y in map after the merge must leave other's item alone, which shows the merge
        // copied items instead of sharing them.
        map.setItemPath("y", "/changed");
        // On a key held by both maps, the other map's value wins.
        assertEquals("/theirs", map.getPath("x"));
        assertTrue(map.isCached("y"));
        // An item with no path set reports an empty path.
        assertEquals("", other.getPath("y"));
    }

    @Test
    public void saveAndLoadRoundTripAndCancel() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemPath("http://s/1", "/p/1");
        map.setItemFlag("http://s/1", true);
        map.setItemStatusAt("http://s/2", 42, CacheItem.Status.ERROR);
        // Null is passed where no cancelling is needed.
        map.save(context, "rt", null);
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "rt", new CancelSignal());
        assertEquals("/p/1", loaded.getPath("http://s/1"));
        assertTrue(loaded.isCached("http://s/1"));
        // setItemStatusAt stores size and status together, and both survive the round trip.
        assertEquals(42, loaded.getItem("http://s/2").size);
        assertEquals(CacheItem.Status.ERROR, loaded.getItem("http://s/2").status);

        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        // With a signal cancelled in advance, saving an empty map must leave rt as written above.
        new AudioCacheMap().save(context, "rt", cancelled);
        AudioCacheMap partial = new AudioCacheMap();
        // A load cancelled in advance adds nothing, so partial stays empty.
        partial.load(context, "rt", cancelled);
        assertFalse(partial.hasItem("http://s/1"));
        // The same map can load again after a cancelled load, this time in full.
        partial.load(context, "rt", null);
        assertTrue("a cancelled save leaves the saved file", partial.hasItem("http://s/1"));
        try {
            // The AssertionError fires only if load returns normally; any exception other than
            // FileNotFoundException escapes and fails the test.
            partial.load(context, "none", null);
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // a missing file is told apart from other errors
        }
    }

    @Test
    public void aTempPathIsOneNoFileHas() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // Two urls with the same file name song.wav but different paths must map to different
        // files, both directly in the map's directory.
        File file = new File(map.getFilePath("http://s/a/song.wav"));
        assertEquals(map.getDirectory(), file.getParent());
        assertNotEquals(map.getFilePath("http://s/b/song.wav"), file.getPath());
        // Creating the file first gives the check weight: the temp path must differ from a path
        // that now exists.
        file.getParentFile().mkdirs();
        file.createNewFile();
        assertFalse(new File(map.getTempPath("http://s/a/song.wav")).exists());
    }
}
