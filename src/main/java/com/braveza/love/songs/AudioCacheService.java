/*
 * Keeps a map of audio items keyed by source URI, and drives downloads, deletions and saving and
 * loading of that map through other services, reporting each outcome as a broadcast. Commands
 * arrive as intents in onStartCommand, or through binding, since the class implements CacheManager
 * by delegating to the cache field. Downloads go to FileDownloader, the map is written by
 * AudioCacheSaver and read back by AudioCacheLoader. Three inner receivers registered in onCreate
 * take those services' result broadcasts, update the item state in cache and rebroadcast under
 * this service's own actions. saving and loading track one save and one load in flight, and a load
 * asked for during a save waits in pendingLoadFileName until that save ends.
 */
package com.braveza.love.songs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are matched but change
     * nothing, and an unknown action is ignored.
     */
    public static final String ACTION_START = "com.braveza.love.songs.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.braveza.love.songs.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.braveza.love.songs.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.braveza.love.songs.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.braveza.love.songs.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.braveza.love.songs.AudioCache.action.SET_ITEM";

    /**
     * Actions this service broadcasts, each sent with CATEGORY_DEFAULT; STATUS_CHANGE is sent for
     * every status change the current map reports through its listener.
     */
    public static final String BROADCAST_ERROR = "com.braveza.love.songs.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.braveza.love.songs.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.braveza.love.songs.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.braveza.love.songs.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.braveza.love.songs.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.braveza.love.songs.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.braveza.love.songs.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.braveza.love.songs.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.braveza.love.songs.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys used both on the intents sent to the helper services and on this service's own
     * broadcasts; EXTRA_FILE holds the source URI in status-change and error broadcasts, and
     * EXTRA_STATUS holds the Status enum name.
     */
    public static final String EXTRA_FROM_URI = "com.braveza.love.songs.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.braveza.love.songs.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.braveza.love.songs.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.braveza.love.songs.extra.AUTOPLAY";
    public static final String EXTRA_FILENAME = "com.braveza.love.songs.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.braveza.love.songs.extra.AUDIO_CACHE";
    public static final String EXTRA_FILE = "com.braveza.love.songs.extra.FILE";
    public static final String EXTRA_STATUS = "com.braveza.love.songs.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.braveza.love.songs.extra.ERROR_MESSAGE";
    /**
     * Optional in-process listener set through setListener; it is called after the STATUS_CHANGE
     * broadcast for each status change of the current map.
     */
    private CacheManager.CacheListener listener;

    /**
     * Name of the file the current map was loaded from, set only by a successful load; onDestroy
     * saves back to it, and while it is still empty saveCache returns at once, so nothing is
     * saved.
     */
    String loadedFileName = "";
    /**
     * Load request held back because a save was running; it is emptied when that load starts or
     * once the saver reports a result.
     */
    String pendingLoadFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True from the moment saveCache starts AudioCacheSaver until the saver reports SAVED,
     * CANCELLED or ERROR for savingFileName; loadCache checks it to defer loads.
     */
    private boolean saving;
    /**
     * While this holds a name, a second saveCache with that same name is dropped; it is empty when
     * no save is running.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Same bookkeeping for loads: a repeated loadCache for the name held here is ignored until the
     * loader reports.
     */
    private String loadingFileName;
    /**
     * The live map. It is replaced wholesale by the object parceled back from AudioCacheLoader and
     * set to null in onDestroy, which is why the delegating methods check it for null.
     */
    CacheManager cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this service, so bound clients can call the
        // CacheManager methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // cache is already set at construction, so a new map is made here only if it is null or
        // the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Sends each status change of the map out as a STATUS_CHANGE broadcast and then to the
        // optional listener; the loader receiver repeats this wiring whenever a load replaces the
        // map.
        cache.setListener(new CacheManager.CacheListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                broadcastStatusChange(fromUri, status);
                if (AudioCacheService.this.listener != null)
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
            }
        });

        // Listens for the four result actions of FileDownloader; registering with
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within the app.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.braveza.love.songs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.braveza.love.songs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.braveza.love.songs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.braveza.love.songs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                ContextCompat.registerReceiver(this, downloaderReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Registering the saver receiver also resets the save bookkeeping, so a new service starts
        // with no save in flight.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.braveza.love.songs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.braveza.love.songs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.braveza.love.songs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                ContextCompat.registerReceiver(this, saverReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                saving = false;
                savingFileName = "";
            }
        }

        // Same for the loader receiver and the load bookkeeping.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.braveza.love.songs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.braveza.love.songs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.braveza.love.songs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                ContextCompat.registerReceiver(this, loaderReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before cache is cleared, because their handlers use cache
        // without a null check.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The final save targets loadedFileName, so a map that was never loaded is not written
        // here; it must run before cache is set to null, since saveCache returns early on a null
        // cache.
        saveCache(loadedFileName);
        // Detaching the listener stops status broadcasts from the old map if anything else still
        // holds it.
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An absent or empty name falls back to a fixed default, and loading uses the same
            // default, so a save and a load that both omit the name address the same file.
            if (fileName == null || fileName.length() == 0) fileName = "com.andromo.dev693820.app763275_cache.dat";
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) fileName = "com.andromo.dev693820.app763275_cache.dat";
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not implemented
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when the extra is absent, so a plain download request
            // reuses a cached file and does not autoplay.
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            downloadFile(fromUri, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until another
        // explicit start, and this intent is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    @NonNull
    public final CacheItem getItem(@NonNull final String fromUri) {
        // When cache is null, after onDestroy, the delegating methods return neutral values
        // instead: an empty item, an empty string, Status.NONE or false, and the setters do
        // nothing.
        if (cache != null)
            return cache.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    @Override
    @NonNull
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getCacheDirectory();
        else
            return "";
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(@NonNull final String fromUri, final int progress) {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setProgressAndStatus(@NonNull final String fromUri, final int progress, @NonNull final CacheItem.Status status) {
        if (cache != null)
            cache.setProgressAndStatus(fromUri, progress, status);
    }

    @Override
    public final void setStatus(@NonNull final String fromUri, @NonNull final CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    @Override
    public final void setFilePath(@NonNull final String fromUri, @NonNull final String toPath) {
        if (cache != null)
            cache.setFilePath(fromUri, toPath);
    }

    @Override
    public final void setCompleted(@NonNull final String fromUri, final boolean completed) {
        if (cache != null)
            cache.setCompleted(fromUri, completed);
    }

    /**
     * Returns true when the file is already cached or a download was handed to FileDownloader, and
     * false for a null cache, an empty URI or no network; for example, with overwrite false, a
     * downloaded item whose file still exists returns true at once without any network check.
     */
    public final boolean downloadFile(@Nullable final String fromUri, final boolean overwrite, final boolean autoPlay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;

        // A downloaded mark whose file has been removed from disk does not count here; it falls
        // through to a new download.
        if (!overwrite) {
            if (cache.isDownloaded(fromUri)) {
                final String toPath = cache.getFilePath(fromUri);
                final File f = new File(toPath);
                if (f.exists()) {
                    // Setting READY also sends STATUS_CHANGE through the map's listener, before
                    // the ALREADY_IN_CACHE broadcast.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath, autoPlay);
                    return true;
                }
            }
        }

        if (NetworkChecker.isAvailable()) {
            // QUEUED is set here; DOWNLOADING and DOWNLOADED are set later by
            // FileDownloaderReceiver from the downloader's broadcasts.
            cache.setStatus(fromUri, CacheItem.Status.QUEUED);

            final File dir = new File(cache.getCacheDirectory());
            // The result of mkdirs is ignored; it also returns false when the directory already
            // exists.
            dir.mkdirs();

            // The path is stored in the map before the downloader starts, and EXTRA_TO_PATH is
            // read back from the map, so the intent and the map hold the same path.
            final String filePath = cache.generateFilePath(fromUri);
            cache.setFilePath(fromUri, filePath);
            final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
            // The Accept header value and the list of refused MIME types travel to the downloader
            // as extras under its own keys.
            downloadIntent.putExtra("com.braveza.love.songs.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.braveza.love.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // startService returns at once; progress and the result come back only through the
            // broadcasts handled by FileDownloaderReceiver.
            startService(downloadIntent);

            return true;
        }

        return false;
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used when no specific URI or message
     * is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(final String fromUri, final String toPath, final boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    /**
     * The status is sent by enum name, so a receiver can rebuild it with CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(final String fromUri, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(@NonNull final String fromUri, @NonNull final String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(@Nullable final String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(@Nullable final String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    @NonNull
    public final CacheItem.Status getStatus(@Nullable final String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        }
        return CacheItem.Status.NONE;
    }

    @Override
    @NonNull
    public final String getFilePath(@NonNull final String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    @NonNull
    public final String getDisplayName(@Nullable final String fromUri) {
        if (cache != null) {
            return cache.getDisplayName(fromUri);
        }
        return "";
    }

    @Override
    @NonNull
    public final String generateFilePath(@NonNull final String fromUri) {
        if (cache != null) {
            return cache.generateFilePath(fromUri);
        }
        return "";
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra, so cache must be an
     * AudioCacheMap or the cast throws ClassCastException. A save with a different name replaces
     * savingFileName, so a later result for the earlier name no longer matches and the saver
     * receiver ignores it.
     */
    final void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null) return;
        if (filename.equals(savingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        saving = true;
        savingFileName = filename;
        startService(intent);
    }

    /**
     * Example: after saveCache("a"), loadCache("b") only sets pendingLoadFileName to "b"; when the
     * saver reports SAVED for "a", its receiver clears saving and calls loadCache("b"), which then
     * starts AudioCacheLoader.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null) return;
        if (filename.equals(loadingFileName)) return;
        // While a save is under way the load waits in pendingLoadFileName for the saver's result.
        if (saving) {
            pendingLoadFileName = filename;
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loading = true;
        loadingFileName = filename;
        startService(intent);
        // The request has started, so a matching deferred request is cleared and is not started a
        // second time.
        if (filename.equals(pendingLoadFileName)) pendingLoadFileName = "";
    }

    /**
     * Returns false for a null cache, an empty URI, no network or an item not marked downloaded,
     * and true otherwise, even when nothing is deleted; the actual file removal runs in
     * DeleteFileTask and reports back through the callback.
     */
    public final boolean deleteCachedFile(@Nullable final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;

        if (!NetworkChecker.isAvailable()) return false;

        boolean downloaded = cache.isDownloaded(fromUri);
        if (!downloaded) return false;

        final String toPath = cache.getFilePath(fromUri);
        // An empty stored path counts as success and leaves the item unchanged.
        if (toPath == null || toPath.length() <= 0) return true;

        final File f = new File(toPath);
        if (f.exists()) {
            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public final void onResult(boolean deleted) {
                    if (deleted) {
                        // The service's own setters, since cache is null once the service is
                        // destroyed before the task ends.
                        setCompleted(fromUri, false);
                        setStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        // The error text comes from a string resource filled with the path and is
                        // sent with the URI under EXTRA_ERROR_MESSAGE.
                        final String err = getString(R.string.unable_to_delete_file, toPath);
                        broadcastError(fromUri, err);
                    }
                }
            });
            // execute returns before the file is removed, so true here means the deletion was
            // started, not that it succeeded.
            task.execute(toPath);
        } else {
            // When the file is already gone, the item is reset at once with no DELETED broadcast;
            // READY still produces a STATUS_CHANGE broadcast through the listener.
            cache.setCompleted(fromUri, false);
            cache.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Used for both saves and loads; the file name is the only extra, so a receiver cannot tell
     * from this broadcast which of the two was cancelled.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /*---------------------------------------------------------------------------------------
     *-----------------------------------Broadcast Receivers-----------------------------------
     *-------------------------------------------------------------------------------------*/

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns FileDownloader results into status changes on the current map; a broadcast whose URI
     * is missing, empty or not in the map is ignored, which also drops results for items absent
     * from a newly loaded map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // This check stands apart from the chain below, but the action strings differ, so at
            // most one branch runs.
            if ("com.braveza.love.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.braveza.love.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Completed is set before the status, so a listener reacting to the
                        // DOWNLOADED status change finds the item already completed.
                        cache.setCompleted(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay flag comes back on the downloader's broadcast, after
                        // downloadFile put it on the download intent; the service keeps no
                        // per-request copy.
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        broadcastDownloaded(fromUri, toPath, autoPlay);
                    }
                }
            } else if ("com.braveza.love.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.contains(fromUri)) {
                        // A cancel changes only the status; the STATUS_CHANGE broadcast from the
                        // listener is the only notice sent.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.braveza.love.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (cache.contains(fromUri)) {

                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty message is sent with the failing URI, under
                        // EXTRA_ERROR_MESSAGE and EXTRA_FILE. Otherwise the generic error is sent.
                        String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMsg != null) && (errorMsg.length() > 0))
                            broadcastError(fromUri, errorMsg);
                        else
                            broadcastError();
                    }
                }
            }
        }
    }

    void broadcastDownloading(@NonNull final String fromUri, @NonNull final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * Matches each saver result against savingFileName, so a result for a superseded save is
     * ignored; all three outcomes clear the save state and then start any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            final String action = intent.getAction();

            if ("com.braveza.love.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // BROADCAST_SAVED is sent before the state is cleared, with the file name as its
                // only extra.
                if (filename != null && filename.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache checks saving, which has just been cleared, so the deferred
                        // load starts now.
                        loadCache(pendingLoadFileName);
                        // loadCache clears the field itself when it starts; this clear also drops
                        // the request when loadCache returned early, for example because that name
                        // was already loading.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.braveza.love.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.braveza.love.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Matches each loader result against loadingFileName; a successful load replaces the map,
     * while a cancel or error leaves the current map and loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            final String action = intent.getAction();

            if ("com.braveza.love.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The map is replaced by the object parceled back from the loader; items that
                    // were queued or downloading but are missing from it get their later
                    // downloader broadcasts ignored.
                    cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                    if (filename.equals(pendingLoadFileName)) pendingLoadFileName = "";
                    // The new object needs the same listener wiring as in onCreate, or its status
                    // changes would produce no broadcasts and never reach the listener.
                    cache.setListener(new CacheManager.CacheListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
                            broadcastStatusChange(fromUri, status);
                            if (AudioCacheService.this.listener != null)
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(AudioCacheService.BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    // LOADED is sent only after the new map is in place, so a client that queries
                    // the service on receiving it sees the loaded data.
                    sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.braveza.love.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.braveza.love.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

}
