/*
 * Checks AudioCacheMap on its own, without the service. It covers lookups that leave an unknown
 * URI out, setters that add it, the listener seeing each status change, and where generated paths
 * land.
 */
package com.braveza.love.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String URI = "http://127.0.0.1/songs/My%20Song.mp3";

    @Test
    public void unknownUriIsAddedBySetting() {
        final AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.contains(URI));
        // A read of an unknown URI returns defaults and does not add the URI, which is why
        // contains is still false after these reads.
        assertEquals(CacheItem.Status.NONE, map.getStatus(URI));
        assertEquals("", map.getFilePath(URI));
        assertFalse(map.isDownloaded(URI));

        map.setFilePath(URI, "/x");
        assertTrue(map.contains(URI));
        assertEquals("/x", map.getItem(URI).filePath);
        // The %20 in the URI comes back as a space because the last path segment is decoded.
        assertEquals("My Song.mp3", map.getDisplayName(URI));
    }

    @Test
    public void eachStatusChangeReachesTheListener() {
        final AudioCacheMap map = new AudioCacheMap();
        final List<String> changes = new ArrayList<>();
        map.setListener((fromUri, status) -> changes.add(fromUri + " " + status));

        map.setStatus(URI, CacheItem.Status.QUEUED);
        map.setProgressAndStatus(URI, 40, CacheItem.Status.DOWNLOADING);

        // setProgressAndStatus notifies once through setStatus, so two status setters give exactly
        // two entries.
        assertEquals(List.of(URI + " QUEUED", URI + " DOWNLOADING"), changes);
        assertEquals(40, map.getItem(URI).progress);
    }

    @Test
    public void everyGeneratedPathIsNewAndInTheCacheDirectory() {
        final AudioCacheMap map = new AudioCacheMap();
        final String first = map.generateFilePath(URI);
        // Two calls for the same URI differ because the name is a random UUID, not derived from
        // the URI.
        assertNotEquals(first, map.generateFilePath(URI));
        assertEquals(map.getCacheDirectory(), new File(first).getParent());
    }
}
