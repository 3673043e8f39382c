/*
 * Runs in the background to load, expand and save one shared playlist, reporting each outcome by
 * broadcast and keeping its progress in shared preferences. Intents are queued and handled one at
 * a time on a worker thread by onHandleIntent, which dispatches LOAD, EXPAND and SAVE. CANCEL is
 * also seen first in onStartCommand on the main thread, so it can flag the volatile fields while a
 * job runs. LOAD reads a file into the static currentPlaylist. EXPAND builds a larger playlist
 * from that one plus string-array resources and may save it, and SAVE writes currentPlaylist to
 * app-private storage. Every status change after construction goes through setStatus, so the
 * static queries can read it from any context of the app.
 */
package com.braveza.love.songs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audio278356_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, EXPAND
     * and SAVE read it, and other code reaches it through setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * the worker thread assigns them. They hold the job in progress, so CANCEL and onDestroy can
     * reach it.
     */
    private volatile              Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistFile     file = null;
    /**
     * Set by CANCEL and never cleared in this instance, so any later LOAD or EXPAND handled by the
     * same instance also reports cancelled.
     */
    private volatile          boolean                  cancelled =                 false;
    /**
     * Mirrors the value persisted by setStatus. onDestroy reads it to leave a running save alone.
     */
    private volatile ManagerStatus status =   ManagerStatus.UNKNOWN;

    /**
     * Standard constructor called by the system
     */
    public Audio278356_PlaylistManager() {
        super("Audio278356_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
    }

    // A CANCEL request stops any running load, save or expansion.
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action =  intent.getAction();
            if ("com.braveza.love.songs.Audio278356.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (file  != null) file.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null) expander.cancel();
                // Stopping the service leads to onDestroy, which cancels a file or expander that
                // is still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to super, which queues it for onHandleIntent, where
        // it does nothing.
        return  super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        // A file in LOADING or SAVING state is marked cancelled, except while the status is
        // SAVING, so a save in progress keeps its state.
        if (status != ManagerStatus.SAVING && file != null) {
            if (file.state == Playlist.PlaylistFile.FileState.LOADING
            ||  file.state == Playlist.PlaylistFile.FileState.SAVING) {
                file.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            // Only an expander that has not finished (NEW or RUNNING) is cancelled.
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.NEW
            ||  expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. An intent with a null or unrecognised
     * action does nothing.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action   = intent.getAction();
            if ("com.braveza.love.songs.Audio278356.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(ManagerStatus.LOADING);
                final String fileName = intent.getStringExtra("com.braveza.love.songs.PlaylistManager.extra.FILENAME");
                // A value of 0 or less turns off the age check in loadPlaylist.
                final long   maxAgeMs = intent.getLongExtra("com.braveza.love.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // defaults to one day
                // A null or empty name fails at once with ERROR_LOADING. For a null name, the
                // error broadcast carries no filename.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMs);
                    // The expander checked here may be left from an earlier EXPAND in this
                    // instance, so an expander cancelled then also makes this load report
                    // CANCELLED_LOADING. A broken file is reported the same way.
                    if (cancelled || (file != null && file.isBroken()) || (expander != null && expander.isCancelled())) {
                        setStatus(ManagerStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.braveza.love.songs.Audio278356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra("com.braveza.love.songs.PlaylistManager.extra.STATUS", status.name());
                        bcastIntent.putExtra("com.braveza.love.songs.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(bcastIntent);
                    } else if (playlist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.braveza.love.songs.Audio278356.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status stays FRESH, as set by loadPlaylist. The playlist becomes
                        // current before the broadcast, so receivers can fetch it with
                        // getCurrentPlaylist.
                        currentPlaylist=playlist;
                        bcastIntent.putExtra("com.braveza.love.songs.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(bcastIntent);
                    }
                }
            } else if ("com.braveza.love.songs.Audio278356.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(ManagerStatus.EXPANDING);
                // The static is read once, so every later step of this expansion uses the same
                // base even if setCurrentPlaylist is called meanwhile.
                final Playlist baseBlueprint = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (baseBlueprint == null) {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = baseBlueprint.id;
                    // All four ids must be supplied. ID_NULL is never a valid resource id, so
                    // getStringArray throws for a missing extra.
                    final int files_resid                    = intent.getIntExtra("com.braveza.love.songs.PlaylistManager.extra.FILES_RES_ID",        Resources.ID_NULL);
                    final int titles_resid                   = intent.getIntExtra("com.braveza.love.songs.PlaylistManager.extra.TITLES_RES_ID",       Resources.ID_NULL);
                    final int descriptions_resid             = intent.getIntExtra("com.braveza.love.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", Resources.ID_NULL);
                    final int track_types_resid              = intent.getIntExtra("com.braveza.love.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",  Resources.ID_NULL);
                    final String fileName = intent.getStringExtra("com.braveza.love.songs.PlaylistManager.extra.FILENAME");
                    // An empty name turns saving off. A null name still reads the flag, and with
                    // the flag true the later savePlaylist call ends in ERROR_SAVING.
                    final boolean save = "".equals(fileName)? false : intent.getBooleanExtra("com.braveza.love.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseBlueprint.id);
                    } else if (baseBlueprint == null) {
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(baseBlueprint.id, baseBlueprint.title);
                            if (expander != null) {
                                final String[] files   = res.getStringArray(files_resid);
                                final String[] titles  = res.getStringArray(titles_resid);
                                final String[] descrip = res.getStringArray(descriptions_resid);
                                final String[] types   = res.getStringArray(track_types_resid);
                                // The volatile field is read once into a local. CANCEL can still
                                // call cancel() on this same object from the main thread while
                                // build() runs.
                                final Playlist.PlaylistExpander current = expander;
                                current.author   = baseBlueprint.author;
                                current.language = baseBlueprint.language;
                                current.genre    = baseBlueprint.genre;
                                current.region   = baseBlueprint.region;
                                // build() may return null, which is reported below as
                                // ERROR_EXPANDING.
                                expandedPlaylist = current.withResources(files, titles, descrip, types).build();
                            }
                        }
                    }
                    // This check runs after the build because CANCEL can arrive while the build is
                    // running.
                    if  (cancelled || (expander != null && expander.isCancelled())) {
                        // A CANCEL seen before expanding has been reported above, and not again.
                        if (status != ManagerStatus.CANCELLED_EXPANDING) {
                            setStatus(ManagerStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else if (expandedPlaylist == null) {
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The expanded playlist becomes current and is broadcast before any save.
                        // If the save then fails, the playlist stays current and the status moves
                        // on to ERROR_SAVING.
                        setStatus(ManagerStatus.EXPANDED);
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.braveza.love.songs.Audio278356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist=expandedPlaylist;
                        bcastIntent.putExtra("com.braveza.love.songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(bcastIntent);
                        if (save) savePlaylist(expandedPlaylist, fileName);
                    }
                }
            } else if ("com.braveza.love.songs.Audio278356.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(ManagerStatus.SAVING);
                final String fileName = intent.getStringExtra("com.braveza.love.songs.PlaylistManager.extra.FILENAME");
                // Whatever playlist is current is written. With none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.braveza.love.songs.Audio278356.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistFile to an app-private file, and MODE_PRIVATE replaces
     * any existing content. A null playlist, a null or empty name, or an IOException from writing,
     * flushing or closing ends in ERROR_SAVING plus an error broadcast. Success returns before
     * those lines.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(ManagerStatus.SAVING);
            // The file is kept in the field so that CANCEL and onDestroy can see it and change its
            // state.
            file = new Playlist.PlaylistFile(playlist);
            final Playlist.PlaylistFile saving = file;
            try {
                if (saving != null) {
                    saving.state = Playlist.PlaylistFile.FileState.SAVING;
                    DataOutputStream stream = null;
                    try {
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                        saving.write(stream);
                        saving.state = Playlist.PlaylistFile.FileState.SAVED;
                    } catch (IOException ioe) {
                        // The file is marked ERROR, and the exception is rethrown to the outer
                        // catch. The finally block still runs first.
                        saving.state = Playlist.PlaylistFile.FileState.ERROR;
                        throw ioe;
                    } finally {
                        if (stream != null) {
                            // Flushes the buffered stream before closing. An exception here also
                            // ends in ERROR_SAVING, and the file is closed even if flush throws.
                            try {
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }
                    // Reached only when the write, the flush and the close all succeed.
                    setStatus(ManagerStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.braveza.love.songs.Audio278356.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.braveza.love.songs.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                }
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(ManagerStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns a Playlist only when the file loads without error and its age is within maxagems.
     * Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * unchanged. For example, with maxagems at one day (86,400,000 ms) and a file modified 25
     * hours ago, age is 90,000,000, which is over the limit, so the result is STALE and null. A
     * negative age, meaning a modification time in the future, is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxagems) {
        Playlist playlist = null;
        file = new Playlist.PlaylistFile();
        if (file != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                file.load(this, filename);

                if (file.isBroken() || file.state == Playlist.PlaylistFile.FileState.ERROR)   {
                    // playlist stays null
                } else {
                    final long age = now - file.lastModified;
                    if (maxagems > 0L && (age < 0L || age > maxagems)) {
                        setStatus(ManagerStatus.STALE);
                    } else {
                        playlist = new Playlist(file, this);
                        setStatus(ManagerStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(ManagerStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit() writes synchronously, so getStatus called from another component sees the new value
     * once this returns.
     */
    private void setStatus(final ManagerStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.braveza.love.songs.Audio278356.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor     edit = prefs.edit();
            if (edit  != null) {
                edit.putString("STATUS", value.name());
                edit.commit();
            }
        }
    }


    /**
     * The status extra is taken from the field, so callers set the status before calling this. A
     * null filename or id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.braveza.love.songs.Audio278356.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.braveza.love.songs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.braveza.love.songs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId  != null) intent.putExtra("com.braveza.love.songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final ManagerStatus status = getStatus(context);
        return status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final ManagerStatus status = getStatus(context);
        return status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final ManagerStatus status = getStatus(context);
        return status == ManagerStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that names no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static ManagerStatus getStatus(ContextWrapper context) {
        ManagerStatus status = ManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.braveza.love.songs.Audio278356.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = ManagerStatus.valueOf(prefs.getString("STATUS", ManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE will use next.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
