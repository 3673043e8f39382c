/*
 * Defines the cache contract that AudioCacheMap implements and that bound clients use through
 * LocalBinder. Setters are keyed by the source URI, queries return non-null defaults, and status
 * changes are pushed to one CacheListener.
 */
package com.braveza.love.songs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The audio cache: one CacheItem for each URI, and the file that it is downloaded to.
 */
public interface CacheManager {
    interface CacheListener {
        /**
         * Called after a status has been stored, so the item already holds the new status when
         * this runs.
         */
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    @NonNull CacheItem getItem(@NonNull String fromUri);

    @NonNull String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(@NonNull String fromUri, int progress);

    void setProgressAndStatus(@NonNull String fromUri, int progress, @NonNull CacheItem.Status status);

    void setStatus(@NonNull String fromUri, @NonNull CacheItem.Status status);

    void setFilePath(@NonNull String fromUri, @NonNull String toPath);

    void setCompleted(@NonNull String fromUri, boolean completed);

    boolean contains(@Nullable String fromUri);

    boolean isDownloaded(@Nullable String fromUri);

    @NonNull CacheItem.Status getStatus(@Nullable String fromUri);

    @NonNull String getFilePath(@NonNull String fromUri);

    @NonNull String getDisplayName(@Nullable String fromUri);

    /**
     * Only yields a path string; creating the file is left to whoever downloads into it.
     */
    @NonNull String generateFilePath(@NonNull String fromUri);
}
