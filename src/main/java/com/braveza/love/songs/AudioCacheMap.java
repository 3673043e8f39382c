/*
 * Holds one CacheItem per URI string and answers every CacheManager query from it. A read of a URI
 * the map does not hold returns the defaults of a fresh CacheItem and leaves the map unchanged.
 * Every setter goes through obtain, which creates the item first, and only status changes reach
 * the listener. writeToParcel and CREATOR write and read fields in the same order, and that order
 * is also the file format of AudioCacheSaver and AudioCacheLoader, so the two must change
 * together.
 */
package com.braveza.love.songs;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by URI. It is Parcelable, so AudioCacheService hands it to AudioCacheSaver and
 * gets it back from AudioCacheLoader. Setting anything for a URI that it does not hold adds an item.
 */
public class AudioCacheMap implements CacheManager, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so writeToParcel writes the items in the order they
     * were first set, and createFromParcel re-adds them in that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * There is a single listener, and setting a new one replaces the old one.
     */
    private CacheListener listener;

    @Override
    @NonNull
    public CacheItem getItem(@NonNull final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // The fallback item is new on every call and is never stored, so assigning to its fields
        // changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The map is made before the service has a Context. Android points java.io.tmpdir at the app's
     * cache directory before it creates any component.
     */
    @Override
    @NonNull
    public String getCacheDirectory() {
        // Every path from generateFilePath lands under this audio subdirectory, and nothing here
        // creates that directory.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(@NonNull final String fromUri, final int progress) {
        // obtain adds an item for an unknown URI, so this can both create and update an item.
        obtain(fromUri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(@NonNull final String fromUri, final int progress, @NonNull final CacheItem.Status status) {
        // Progress is set before the status, so a listener that reads the item during
        // onStatusChanged already sees the new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(@NonNull final String fromUri, @NonNull final CacheItem.Status status) {
        obtain(fromUri).status = status;
        // Only this setter notifies, so setProgress, setFilePath and setCompleted change an item
        // silently, and setProgressAndStatus notifies once.
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setFilePath(@NonNull final String fromUri, @NonNull final String toPath) {
        obtain(fromUri).filePath = toPath;
    }

    @Override
    public void setCompleted(@NonNull final String fromUri, final boolean completed) {
        obtain(fromUri).completed = completed;
    }

    @Override
    public boolean contains(@Nullable final String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(@Nullable final String fromUri) {
        return getItem(fromUri).completed;
    }

    @Override
    @NonNull
    public CacheItem.Status getStatus(@Nullable final String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    @NonNull
    public String getFilePath(@NonNull final String fromUri) {
        return getItem(fromUri).filePath;
    }

    /**
     * The URI's last part, decoded: "My Song.mp3" for http://host/songs/My%20Song.mp3.
     */
    @Override
    @NonNull
    public String getDisplayName(@Nullable final String fromUri) {
        final String name = fromUri == null ? null : Uri.parse(fromUri).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    @NonNull
    public String generateFilePath(@NonNull final String fromUri) {
        // The name is a random UUID and does not depend on fromUri, so two calls for the same URI
        // give two different files.
        return new File(getCacheDirectory(), UUID.randomUUID().toString()).getPath();
    }

    private CacheItem obtain(final String fromUri) {
        // computeIfAbsent stores the new item, which is what lets setters add URIs.
        return items.computeIfAbsent(fromUri, uri -> CacheItem.empty());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel out, final int flags) {
        // The layout is the count first, then for each entry the URI, file path, progress, status
        // name and completed as 0 or 1.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.progress);
            // The status is stored by name, so reordering the enum keeps saved data readable. A
            // name that no longer exists makes valueOf throw IllegalArgumentException when the
            // data is read back.
            out.writeString(item.status.name());
            out.writeInt(item.completed ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // The reads must follow the write order field for field. A count of zero or less
            // yields an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                // Going through obtain means a URI that appears twice leaves one item, with the
                // later fields winning.
                final CacheItem item = map.obtain(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readString());
                item.completed = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
