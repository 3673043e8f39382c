/*
 * Acts as the entry point and the test harness. It configures Robolectric as Android would, starts
 * services with intents, and then repeatedly drains loopers, AsyncTasks and queued service starts
 * until the app goes quiet. The test method reads system properties and drives either the playlist
 * manager through EXPAND and LOAD, or the audio cache through downloads, save, load and delete.
 * After each step it prints the new broadcasts, in an order the output follows.
 */
package com.braveza.love.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/**
 * The start: Robolectric hosts the app, and this class does Android's part and that of the caller
 * that the app leaves out. The tests use its host part too. Input, as system properties:
 * playlist and title for the playlist manager, uris (comma separated) for the audio cache.
 * mvn test -Dtest=AppStart -Dplaylist=love.dat -Dtitle="Love Songs" -Duris=http://127.0.0.1:8000/a.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Prefix for playlist manager actions; playlistAction appends action. and the name.
     */
    static final String PLAYLIST = "com.braveza.love.songs.Audio278356.PlaylistManager.";
    /**
     * Prefix for the playlist manager's extra keys, such as FILENAME and the resource id keys.
     */
    static final String EXTRA = "com.braveza.love.songs.PlaylistManager.extra.";

    /**
     * Static and shared by every test, so that settle can run AsyncTasks queued by any service.
     * Tasks wait here until settle calls runAll.
     */
    private static final PausedExecutorService asyncTasks = new PausedExecutorService();
    /**
     * Static and increasing, so every startCommand in a run gets a start id no earlier call used.
     */
    private static int startId = 0;
    /**
     * Counts broadcasts already printed, so each printBroadcasts call prints only the ones sent
     * since the last call.
     */
    private int printed = 0;

    static <T extends Service> ServiceController<T> create(Class<T> type) {
        // As Android does for an app, java.io.tmpdir is its cache directory.
        System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
        // Routing AsyncTasks into the paused executor keeps them from running until settle, which
        // makes the order of events follow the loop.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // Only onCreate runs here; callers start the service afterwards with send.
        return Robolectric.buildService(type).create();
    }

    /**
     * Starts the service with the intent as Android does, then settles all that follows.
     */
    static void send(ServiceController<?> service, Intent intent) {
        // The intent reaches onStartCommand as it would from startService, with a fresh start id.
        service.withIntent(intent).startCommand(0, ++startId);
        settle();
    }

    /**
     * Starts each service that the app asked for, runs the IntentService workers and the
     * AsyncTasks and delivers the broadcasts, until nothing is left to do.
     */
    static void settle() {
        boolean busy = true;
        while (busy) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Non-main loopers belong to the IntentService worker threads, so idling them runs
                // the pending onHandleIntent calls.
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            // busy is measured before the main looper is idled, so pending main-thread work, such
            // as broadcast delivery or onPostExecute, forces one more pass.
            busy = asyncTasks.runAll() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService calls. Each one is built and started here, and
            // any such start sets busy so the loop runs again for its work.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; busy = true) {
                try {
                    // The class is looked up from the recorded component, so the intent must name
                    // an explicit component.
                    Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                            .create().startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    static Intent playlistAction(String name) {
        return new Intent(PLAYLIST + "action." + name);
    }

    /**
     * EXPAND with the app's four arrays, saved to fileName after expanding.
     */
    static Intent expand(String fileName) {
        // All four array ids are passed, and saving after expanding lets a following LOAD read the
        // same file.
        return playlistAction("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void printBroadcasts() {
        final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; printed < sent.size(); printed++) {
            final StringBuilder line = new StringBuilder("broadcast ").append(sent.get(printed).getAction());
            final Bundle extras = sent.get(printed).getExtras();
            if (extras != null) {
                // Bundle.get is used to print any extra, whatever its type.
                for (String key : extras.keySet()) line.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
            System.out.println(line);
        }
    }

    @Test
    public void start() {
        final String playlist = System.getProperty("playlist");
        if (playlist != null) startPlaylist(playlist, System.getProperty("title", ""));
        final String uris = System.getProperty("uris");
        // The -1 limit keeps trailing empty entries, so "a,,"" gives three URIs, two of them
        // empty.
        if (uris != null) startCache(uris.split(",", -1));
    }

    private void startPlaylist(String fileName, String title) {
        final ServiceController<Audio278356_PlaylistManager> manager = create(Audio278356_PlaylistManager.class);
        // The expander has no arrays, so build returns a playlist with no tracks whose id is the
        // file name. It is set as the current playlist before EXPAND runs.
        Audio278356_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(fileName, title).build());
        System.out.println("EXPAND into " + fileName);
        send(manager, expand(fileName));
        printBroadcasts();
        System.out.println("LOAD " + fileName);
        send(manager, playlistAction("LOAD").putExtra(EXTRA + "FILENAME", fileName));
        printBroadcasts();
        // Reading the current playlist after LOAD shows what the load left in place.
        final Playlist current = Audio278356_PlaylistManager.getCurrentPlaylist();
        System.out.println("current playlist " + current.id + " \"" + current.title + "\"");
        for (Playlist.Track track : current.tracks) {
            System.out.println("    " + track.file + " | " + track.title + " | " + track.description + " | " + track.type);
        }
    }

    private void startCache(String[] uris) {
        final ServiceController<AudioCacheService> service = create(AudioCacheService.class);
        send(service, new Intent(AudioCacheService.ACTION_START));
        @SuppressWarnings("unchecked")
        final CacheManager cache = ((LocalBinder<AudioCacheService>) service.get().onBind(new Intent())).getService();
        cache.setListener((fromUri, status) -> System.out.println("listener " + fromUri + " -> " + status));
        for (String uri : uris) {
            System.out.println("DOWNLOAD " + uri);
            send(service, new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
            printBroadcasts();
        }
        System.out.println("SAVE_CACHE cache");
        // The cache is saved before it is reloaded, so the LOAD_CACHE step reads the file just
        // written.
        send(service, new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "cache"));
        printBroadcasts();
        System.out.println("LOAD_CACHE cache");
        send(service, new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "cache"));
        printBroadcasts();
        printItems(cache, uris);
        System.out.println("DELETE " + uris[0]);
        // uris always has at least one entry, since split never returns an empty array.
        send(service, new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uris[0]));
        printBroadcasts();
        printItems(cache, uris);
    }

    private static void printItems(CacheManager cache, String[] uris) {
        for (String uri : uris) {
            System.out.println("item " + uri + " (" + cache.getDisplayName(uri) + "): " + cache.getStatus(uri)
                    + ", downloaded " + cache.isDownloaded(uri) + ", " + cache.getFilePath(uri));
        }
    }
}
