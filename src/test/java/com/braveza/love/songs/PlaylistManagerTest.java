/*
 * Robolectric tests that drive the playlist manager service by sending it intents through
 * AppStart.send, then check the broadcasts it sends, the static current playlist and the status it
 * reports. Each test reads results from the list of broadcasts recorded by the shadow application,
 * usually only the newest one. The current playlist is static, so it is shared across tests and
 * must be reset before each one.
 */
package com.braveza.love.songs;

import static com.braveza.love.songs.AppStart.EXTRA;
import static com.braveza.love.songs.AppStart.PLAYLIST;
import static com.braveza.love.songs.AppStart.expand;
import static com.braveza.love.songs.AppStart.playlistAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private Application app;
    private ServiceController<Audio278356_PlaylistManager> manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppStart.create(Audio278356_PlaylistManager.class);
        // Clearing the static playlist keeps a playlist set by an earlier test from reaching this
        // one.
        Audio278356_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds a playlist with one track from one-element parallel arrays and leaves language unset.
     * The load test shows the third and fourth arrays become the track's description and type.
     */
    private static Playlist blueprint() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("love", "Love Songs");
        expander.author = "Ann";
        expander.genre = "pop";
        expander.region = "US";
        return expander.withResources(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"About A"}, new String[] {"audio"}).build();
    }

    private static Intent load(String fileName) {
        return playlistAction("LOAD").putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Checks only the newest broadcast and throws if none was sent. A null status expects no
     * STATUS extra, as on the success broadcasts.
     */
    private void assertLast(String broadcast, String status) {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final Intent last = sent.get(sent.size() - 1);
        assertEquals(PLAYLIST + "broadcast." + broadcast, last.getAction());
        assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * The expanded playlist has two tracks, although the blueprint gave one, and track 1's file
     * and description do not come from the blueprint. Author and region carry over. EXPANDED must
     * be sent before SAVED, and the status ends as SAVED with the busy flag cleared.
     */
    @Test
    public void expandGivesOneTrackPerEntryAndSaves() {
        Audio278356_PlaylistManager.setCurrentPlaylist(blueprint());
        AppStart.send(manager, expand("love.dat"));

        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(PLAYLIST + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals("love", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PLAYLIST + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        final Playlist expanded = Audio278356_PlaylistManager.getCurrentPlaylist();
        assertEquals("Ann", expanded.author);
        assertEquals("US", expanded.region);
        assertEquals(2, expanded.tracks.size());
        assertEquals("second_song.mp3", expanded.tracks.get(1).file);
        assertEquals("The second love song", expanded.tracks.get(1).description);
        assertEquals(ManagerStatus.SAVED, Audio278356_PlaylistManager.getStatus(app));
        assertFalse(Audio278356_PlaylistManager.isSavingOrExpanding(app));
    }

    /**
     * Round trip through a file: language, which was never set, comes back null rather than empty.
     * After a load the status is FRESH, not SAVED.
     */
    @Test
    public void saveThenLoadBringsThePlaylistBackWhole() {
        Audio278356_PlaylistManager.setCurrentPlaylist(blueprint());
        AppStart.send(manager, playlistAction("SAVE").putExtra(EXTRA + "FILENAME", "love.dat"));
        assertLast("PLAYLIST_SAVED", null);
        Audio278356_PlaylistManager.setCurrentPlaylist(null);

        AppStart.send(manager, load("love.dat"));

        assertLast("PLAYLIST_LOADED", null);
        final Playlist loaded = Audio278356_PlaylistManager.getCurrentPlaylist();
        assertEquals("love", loaded.id);
        assertEquals("Love Songs", loaded.title);
        assertEquals("Ann", loaded.author);
        assertNull(loaded.language);
        assertEquals("pop", loaded.genre);
        assertEquals(1, loaded.tracks.size());
        assertEquals("About A", loaded.tracks.get(0).description);
        assertEquals("audio", loaded.tracks.get(0).type);
        assertEquals(ManagerStatus.FRESH, Audio278356_PlaylistManager.getStatus(app));
        assertFalse(Audio278356_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws IOException {
        // An empty file name gives the generic ERROR broadcast, while the later failures arrive as
        // PLAYLIST_NOT_LOADED with a reason.
        AppStart.send(manager, load(""));
        assertLast("ERROR", "ERROR_LOADING");
        AppStart.send(manager, load("none.dat"));
        assertLast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        Audio278356_PlaylistManager.setCurrentPlaylist(blueprint());
        AppStart.send(manager, playlistAction("SAVE").putExtra(EXTRA + "FILENAME", "old.dat"));
        // Backdating the file by 2 × 86,400,000 ms, which is 48 hours, makes it older than the
        // default age limit, so the next load reports STALE.
        app.getFileStreamPath("old.dat").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        AppStart.send(manager, load("old.dat"));
        assertLast("PLAYLIST_NOT_LOADED", "STALE");
        // An age of 0 turns the check off.
        AppStart.send(manager, load("old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertLast("PLAYLIST_LOADED", null);

        // Bytes that cannot be read as a playlist give ERROR_LOADING under PLAYLIST_NOT_LOADED
        // rather than under ERROR.
        try (FileOutputStream out = app.openFileOutput("bad.dat", 0)) {
            out.write("not a playlist".getBytes());
        }
        AppStart.send(manager, load("bad.dat"));
        assertLast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    /**
     * With no current playlist, both save and expand fail at once. With a playlist but no FILENAME
     * extra, save still fails.
     */
    @Test
    public void saveAndExpandNeedACurrentPlaylistAndSaveAName() {
        AppStart.send(manager, playlistAction("SAVE").putExtra(EXTRA + "FILENAME", "love.dat"));
        assertLast("ERROR", "ERROR_SAVING");
        AppStart.send(manager, expand("love.dat"));
        assertLast("ERROR", "ERROR_EXPANDING");

        Audio278356_PlaylistManager.setCurrentPlaylist(blueprint());
        AppStart.send(manager, playlistAction("SAVE"));
        assertLast("ERROR", "ERROR_SAVING");
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        final Playlist current = blueprint();
        Audio278356_PlaylistManager.setCurrentPlaylist(current);
        AppStart.send(manager, playlistAction("SAVE").putExtra(EXTRA + "FILENAME", "love.dat"));
        AppStart.send(manager, playlistAction("CANCEL"));

        AppStart.send(manager, load("love.dat"));
        assertLast("ERROR", "CANCELLED_LOADING");
        // Clearing the recorded broadcasts lets the next count show that a cancelled expand sends
        // exactly one broadcast.
        shadowOf(app).clearBroadcastIntents();
        AppStart.send(manager, expand("love.dat"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertLast("ERROR", "CANCELLED_EXPANDING");
        assertEquals(ManagerStatus.CANCELLED_EXPANDING, Audio278356_PlaylistManager.getStatus(app));
        // After the cancelled expand the current playlist is still equal to the one set before the
        // cancel.
        assertEquals(current, Audio278356_PlaylistManager.getCurrentPlaylist());
    }
}
