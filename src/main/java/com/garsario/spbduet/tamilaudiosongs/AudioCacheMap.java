/*
 * Keeps one CacheItem per URL in an access-ordered LinkedHashMap guarded by the object's lock, so
 * the first entry is always the least recently used. Every insertion goes through put, which moves
 * items past the size into the dropped list. Each public setter then calls reportDropped after
 * releasing the lock, so file deletes and MapListener calls never run while the map is locked.
 * save writes a copy of the entries in that order to a temporary file and renames it over the real
 * one, and load reads them back through put, which restores the same order.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items keyed by URL, least recently used first. Past its size the least recently used
 * item is dropped and its downloaded file deleted. Saved to and loaded from an app private file.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * A size of 0 keeps nothing, because each put drops its item at once.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    volatile MapListener mapListener;
    volatile StatusListener statusListener;

    private final int size;
    /**
     * The true flag orders entries by access, so get and put move an item to the end, while
     * containsKey, used by hasItem, leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    // Items dropped past the size whose files are still to be deleted
    private final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int size, MapListener mapListener) {
        this.size = size;
        this.mapListener = mapListener;
    }

    public synchronized boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        // get counts as a use, so a lookup here or in getItem makes the URL the most recently
        // used.
        CacheItem item = url == null ? null : items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    /**
     * The folder of the app's cache on the device's shared storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garsario.spbduet.tamilaudiosongs/files/audio").getAbsolutePath();
    }

    /**
     * The file that the URL maps to in the cache folder: a hash of the URL, then its last part.
     */
    public String getFilePath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), String.format("%08x-%s", url.hashCode(), name)).getAbsolutePath();
    }

    /**
     * A path for a new download of the URL that no existing file has.
     */
    public String getTempPath(String url) {
        String base = getFilePath(url);
        String path = base;
        // Tries base, then base.1, base.2 and so on, and returns the first path that has no file.
        for (int i = 1; new File(path).exists(); i++) {
            path = base + "." + i;
        }
        return path;
    }

    public void setItemPath(String url, String path) {
        synchronized (this) {
            // item adds a new URL, which may drop older items, so the dropped files are dealt with
            // once the lock is released.
            item(url).path = path == null ? "" : path;
        }
        reportDropped();
    }

    public void setItemFlag(String url, boolean downloaded) {
        synchronized (this) {
            item(url).downloaded = downloaded;
        }
        reportDropped();
    }

    public void setItemSize(String url, int size) {
        synchronized (this) {
            item(url).size = size;
        }
        reportDropped();
    }

    public void setItemStatusAt(String url, int size, CacheItem.Status status) {
        setItemSize(url, size);
        setStatus(url, status);
    }

    public void setStatus(String url, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(url);
            // The comparison is made under the lock, so only a real change reaches the
            // StatusListener, which is called after the lock is released.
            changed = item.status != status;
            item.status = status;
        }
        reportDropped();
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /**
     * Takes over the other map's items; an item of both takes the other's values.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The copy is taken under the other map's lock before this one is taken, so the two locks
        // are never held together, and the copies mean the two maps share no CacheItem objects.
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                put(entry.getKey(), entry.getValue());
            }
        }
        reportDropped();
    }

    public void save(Context context, String filename, CancellableTask task) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = entries();
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)))) {
            // The layout is the count, then for each item the URL, path, downloaded flag, size and
            // status name; load reads them back in the same order.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (task != null && task.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.size);
                out.writeUTF(item.status.name());
            }
        }
        // A cancelled save may have written fewer items than its count, so the temporary file is
        // deleted and the saved file stays as it was, with no exception.
        if (task != null && task.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    /**
     * Adds the items saved in the file; a missing file throws FileNotFoundException.
     */
    public void load(Context context, String filename, CancellableTask task) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            int count = in.readInt();
            // A cancel stops between items and returns normally, which leaves the items read so
            // far in the map.
            for (int i = 0; i < count && !(task != null && task.isCancelled()); i++) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.size = in.readInt();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unreadable cache file " + filename, e);
                }
                // The lock is taken per item, so other threads can use the map while the file is
                // read.
                synchronized (this) {
                    put(url, item);
                }
            }
        }
        reportDropped();
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            list.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        return list;
    }

    // Called holding the lock
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    // Called holding the lock; drops the least recently used items past the size
    private void put(String url, CacheItem item) {
        items.put(url, item);
        while (items.size() > size) {
            // The first entry in access order is the least recently used; for example, with size 2
            // holding a then b, putting c drops a.
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            // The entry keeps the item itself, so a setter that changes the item after put dropped
            // it is still seen when reportDropped checks the flag and path.
            dropped.add(new AbstractMap.SimpleEntry<>(eldest.getKey(), eldest.getValue()));
            items.remove(eldest.getKey());
        }
    }

    // Deletes the files of dropped items outside the lock and tells the map listener
    private void reportDropped() {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            if (dropped.isEmpty()) {
                return;
            }
            // The list is taken out under the lock, so each dropped item is reported once even
            // when several threads call this.
            entries = new ArrayList<>(dropped);
            dropped.clear();
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            if (item.downloaded && item.path.length() > 0) {
                boolean success = new File(item.path).delete();
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), item.path, success);
                }
            }
        }
    }
}
