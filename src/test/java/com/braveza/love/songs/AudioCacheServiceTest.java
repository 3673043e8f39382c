/*
 * Runs AudioCacheService against a local HTTP server and drives it with intents through
 * AppStart.send, which settles downloader, saver, loader and delete work before each assertion.
 * The tests check the order of the service's own broadcasts, the files left in the cache
 * directory, and the map state read back through the service as a CacheManager. They cover
 * downloading, failures, deletion, saving and loading the map, a load that waits for a save, bound
 * clients, and saving on destroy.
 */
package com.braveza.love.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Served as the body of every found path, so byte equality shows the file was copied whole.
     */
    private static final byte[] SONG = {1, 2, 3, 4, 5};

    private Application app;
    private HttpServer server;
    private String song;
    private ServiceController<AudioCacheService> service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; uri reads the port back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean found = path.equals("/song.mp3") || path.equals("/page.html");
            // page.html is sent as text/html with a charset parameter, everything else as
            // audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Only the two known paths get 200 with the five bytes; any other path gets 404, and
            // -1 means no response body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(SONG);
            }
        });
        server.start();
        song = uri("song.mp3");
        // create sets java.io.tmpdir to the app's cache directory, so the service's cache paths
        // land under it.
        service = AppStart.create(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void send(String action, String extra, String value) {
        AppStart.send(service, new Intent(action).putExtra(extra, value));
    }

    private List<String> broadcasts() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the service's own broadcasts match this prefix, so the downloader, saver and
            // loader broadcasts, whose actions name their own classes, are left out.
            if (intent.getAction().startsWith("com.braveza.love.songs.AudioCache.broadcast.")) actions.add(intent.getAction());
        }
        return actions;
    }

    private Intent last() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Returns the most recent broadcast of any kind, so it must follow a send that ends in the
        // service's reply.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws IOException {
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, song);

        // The expected order puts two status changes before DOWNLOADING and one before DOWNLOADED.
        assertEquals(List.of(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_DOWNLOADED), broadcasts());
        final CacheManager cache = service.get();
        assertTrue(cache.isDownloaded(song));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(song));
        final File file = new File(cache.getFilePath(song));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, song);
        // A second download of a completed URI is answered with ALREADY_IN_CACHE.
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, last().getAction());
    }

    @Test
    public void downloadErrorsLeaveNoFile() {
        // page.html returns 200, so only its text/html type can make it fail; missing.mp3 fails on
        // the 404. Neither error path in FileDownloader opens the output file.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri(name));
            assertEquals(AudioCacheService.BROADCAST_ERROR, last().getAction());
            // The error reports the source URI in EXTRA_FILE, not the local path.
            assertEquals(uri(name), last().getStringExtra(AudioCacheService.EXTRA_FILE));
            assertFalse(last().getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).isEmpty());
            assertEquals(CacheItem.Status.ERROR, service.get().getStatus(uri(name)));
            assertFalse(new File(service.get().getFilePath(uri(name))).exists());
        }
        shadowOf(app).clearBroadcastIntents();
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, "");
        // An empty URI produces no broadcast at all, not even ERROR.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, song);
        final File file = new File(service.get().getFilePath(song));

        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, song);

        assertEquals(AudioCacheService.BROADCAST_DELETED, last().getAction());
        assertFalse(file.exists());
        assertFalse(service.get().isDownloaded(song));
        // After deletion the item is kept but drops back to READY and is no longer completed.
        assertEquals(CacheItem.Status.READY, service.get().getStatus(song));

        // A directory that holds a file can't be deleted.
        final File directory = new File(app.getCacheDir(), "full");
        assertTrue(new File(directory, "inside").mkdirs());
        // Pointing the item at a non-empty directory makes File.delete in DeleteFileTask return
        // false, which is the failure the service reports.
        service.get().setFilePath(song, directory.getPath());
        service.get().setCompleted(song, true);
        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, song);
        assertEquals(AudioCacheService.BROADCAST_ERROR, last().getAction());
        assertEquals(app.getString(R.string.unable_to_delete_file, directory.getPath()), last().getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));

        // Emptied, it can; here the service is destroyed before the task reports.
        assertTrue(new File(directory, "inside").delete());
        // startCommand is called directly, without settle, so the delete task is only queued in
        // the paused executor when the service is destroyed.
        service.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, song)).startCommand(0, 1);
        service.destroy();
        // settle runs the task after destroy, and DELETED is still broadcast and the directory
        // removed.
        AppStart.settle();
        assertEquals(AudioCacheService.BROADCAST_DELETED, last().getAction());
        assertFalse(directory.exists());
    }

    @Test
    public void loadCacheBringsBackTheSavedMap() {
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, song);
        service.get().setProgress(song, 100);
        final String path = service.get().getFilePath(song);
        // An empty file name makes the service pick a default name, which the SAVED broadcast
        // reports back.
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "");
        assertEquals(AudioCacheService.BROADCAST_SAVED, last().getAction());
        final String defaultName = last().getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // later.mp3 is added only after the save, so its absence after loading shows that the load
        // replaces the map instead of merging into it.
        service.get().setStatus(uri("later.mp3"), CacheItem.Status.QUEUED);

        // A null file name falls back to the same default name the save used.
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, null);

        assertEquals(AudioCacheService.BROADCAST_LOADED, last().getAction());
        assertEquals(defaultName, last().getStringExtra(AudioCacheService.EXTRA_FILENAME));
        final CacheItem item = service.get().getItem(song);
        assertEquals(path, item.filePath);
        assertEquals(100, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.completed);
        assertFalse(service.get().contains(uri("later.mp3")));

        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "none");
        // No file named none exists, so openFileInput fails in the loader and the service reports
        // ERROR.
        assertEquals(AudioCacheService.BROADCAST_ERROR, last().getAction());
    }

    @Test
    public void loadCacheDuringASaveWaitsForIt() {
        service.get().setFilePath(song, "/saved");
        service.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "cache")).startCommand(0, 1);
        service.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "cache")).startCommand(0, 2);
        // Without settle, the save is still running, so the load is held in pendingLoadFileName
        // and only the saver has been asked to start.
        assertEquals("cache", service.get().pendingLoadFileName);
        assertEquals(1, shadowOf(app).getAllStartedServices().size());

        AppStart.settle();

        // The load starts only after SAVED, so it reads the file the save just wrote and the order
        // is SAVED then LOADED.
        assertEquals(List.of(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED), broadcasts());
        assertEquals("/saved", service.get().getFilePath(song));
    }

    @Test
    public void boundClientUsesTheServiceAsItsCacheManager() {
        @SuppressWarnings("unchecked")
        final CacheManager cache = ((LocalBinder<AudioCacheService>) service.get().onBind(new Intent(app, AudioCacheService.class))).getService();
        final List<CacheItem.Status> changes = new ArrayList<>();
        cache.setListener((fromUri, status) -> changes.add(status));

        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, song);

        // The listener set through the binder sees exactly the three status changes of one
        // successful download.
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), changes);
        assertTrue(cache.contains(song));
        assertTrue(cache.getItem(song).completed);
        assertEquals("song.mp3", cache.getDisplayName(song));
    }

    @Test
    public void destroySavesTheMapToTheFileItCameFrom() {
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "cache");
        // Loading from cache is what links the map to that file, so destroy later knows where to
        // save.
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "cache");
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, song);

        service.destroy();
        // settle runs the saver that destroy requested, before a new service instance is created.
        AppStart.settle();

        service = AppStart.create(AudioCacheService.class);
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "cache");
        // The fresh service sees the download only through the file written on destroy.
        assertTrue(service.get().isDownloaded(song));
    }
}
