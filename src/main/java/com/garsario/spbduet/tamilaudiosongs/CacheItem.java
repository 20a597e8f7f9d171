/*
 * A mutable record of one cached URL whose fields the map sets directly; a new item has an empty
 * path, is not downloaded, has size 0 and has status READY.
 */
package com.garsario.spbduet.tamilaudiosongs;

/**
 * One cached URL: the local file, whether it is downloaded, its size and its status.
 */
public class CacheItem {

    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    public String path = "";
    public boolean downloaded;
    public int size;
    public Status status = Status.READY;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        path = other.path;
        downloaded = other.downloaded;
        size = other.size;
        status = other.status;
    }

    /**
     * The item of a URL that the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
