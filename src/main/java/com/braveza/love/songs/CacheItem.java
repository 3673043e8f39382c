/*
 * Holds the mutable state of one cached URI: target file path, progress, status and whether the
 * download completed. A fresh item, with an empty path, progress 0, status NONE and completed
 * false, is what AudioCacheMap reports for a URI it does not hold.
 */
package com.braveza.love.songs;

import androidx.annotation.NonNull;

/**
 * The state of one cached URI.
 */
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    @NonNull public String filePath = "";
    public int progress = 0;
    @NonNull public Status status = Status.NONE;
    /**
     * completed is set separately from status, so an item can be DOWNLOADED in status while
     * completed is still false.
     */
    public boolean completed = false;

    /**
     * A new item that the cache does not hold.
     */
    @NonNull
    public static CacheItem empty() {
        return new CacheItem();
    }
}
