/*
 * Models a playlist and its tracks, with two helpers that produce one. PlaylistExpander zips four
 * parallel arrays into tracks and can be cancelled from another thread between tracks.
 * PlaylistFile reads and writes the same playlist in a fixed binary layout through DataInput and
 * DataOutput streams. Both helpers keep their progress in a volatile state field that another
 * thread may set to CANCELLED, and both stop early when it is set.
 */
package com.braveza.love.songs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist and its tracks. PlaylistExpander builds one from the app's string arrays, and
 * PlaylistFile writes one to an app private file and reads it back.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String author;
    public final String language;
    public final String genre;
    public final String region;
    /**
     * The list itself is final but mutable; builders and loaders fill it after construction.
     */
    public final ArrayList<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String title, String author, String language, String genre, String region) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.language = language;
        this.genre = genre;
        this.region = region;
    }

    /**
     * Takes the playlist that file has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist is null until load succeeds or the PlaylistFile(Playlist) constructor is
        // used, so this needs one of those first.
        this(file.playlist.id, file.playlist.title, file.playlist.author, file.playlist.language, file.playlist.genre, file.playlist.region);
        // The new list holds the same Track objects as the file's playlist, and Track is
        // immutable, so sharing them is harmless.
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * Builds a playlist with one track per entry of four arrays of the same length.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { NEW, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile, so a cancel() from another thread is seen by the loop in build without
         * locking.
         */
        public volatile ExpanderState state = ExpanderState.NEW;
        public final String id;
        public final String title;
        public String author;
        public String language;
        public String genre;
        public String region;
        /**
         * The arrays default to empty, so build without withResources gives a playlist with zero
         * tracks rather than failing.
         */
        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] types = {};

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The references passed in are stored as given. Returning this lets construction and
         * configuration go in one expression.
         */
        public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when cancelled or when the arrays differ in length.
         */
        public Playlist build() {
            if (isCancelled()) return null;
            // A cancel that arrives after this point is still caught by the loop and the check
            // after it.
            state = ExpanderState.RUNNING;
            final int count = files.length;
            // With files of length 3 and types of length 2, the state becomes FAILED and nothing
            // is built, whatever the other arrays hold.
            if (titles.length != count || descriptions.length != count || types.length != count) {
                state = ExpanderState.FAILED;
                return null;
            }
            final Playlist playlist = new Playlist(id, title, author, language, genre, region);
            // Cancellation is checked before each track, so a cancel stops the loop at the next
            // track.
            for (int i = 0; i < count && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            // A cancelled build returns null rather than a partly filled playlist, and the state
            // stays CANCELLED.
            if (isCancelled()) return null;
            state = ExpanderState.FINISHED;
            return playlist;
        }
    }

    /**
     * A playlist as it stands in an app private file: each field, then the track count and each
     * track's fields.
     */
    public static class PlaylistFile {
        /**
         * CANCELLED is the state another thread sets to break off a load; LOADED and SAVED are the
         * normal outcomes.
         */
        public enum FileState { NEW, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        public volatile FileState state = FileState.NEW;
        /**
         * Holds the file's modification time as of the last load, read before parsing begins.
         */
        public long lastModified;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True when a CANCEL broke the load off.
         */
        public boolean isBroken() {
            return state == FileState.CANCELLED;
        }

        /**
         * The loaded playlist replaces the old one only if the whole read succeeds, but a CANCEL
         * during the track loop still keeps the tracks read so far.
         */
        public void load(Context context, String fileName) throws IOException {
            state = FileState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                lastModified = context.getFileStreamPath(fileName).lastModified();
                // Java evaluates arguments left to right, so the six readString calls take id,
                // title, author, language, genre and region in exactly the order write puts them.
                final Playlist loaded = new Playlist(readString(in), readString(in), readString(in), readString(in), readString(in), readString(in));
                // A count of zero or less reads no tracks. isBroken is checked before each track
                // so a cancel stops the read between tracks.
                for (int count = in.readInt(); count > 0 && !isBroken(); count--) {
                    loaded.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = loaded;
            } catch (IOException ioe) {
                state = FileState.ERROR;
                // The state is set to ERROR before rethrowing, so a caller can inspect it even
                // after catching the exception.
                throw ioe;
            }
            // If CANCEL arrived during the read, the state is left as CANCELLED instead of being
            // overwritten with LOADED.
            if (state == FileState.LOADING) state = FileState.LOADED;
        }

        /**
         * Mirrors load field for field. The caller owns the stream and its closing, and this
         * method does not change the state.
         */
        public void write(DataOutputStream stream) throws IOException {
            for (String value : new String[] {playlist.id, playlist.title, playlist.author, playlist.language, playlist.genre, playlist.region}) {
                writeString(stream, value);
            }
            stream.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                for (String value : new String[] {track.file, track.title, track.description, track.type}) {
                    writeString(stream, value);
                }
            }
        }

        // A null field is written as false, any other as true and its text.
        private static void writeString(DataOutputStream stream, String value) throws IOException {
            stream.writeBoolean(value != null);
            // writeUTF throws UTFDataFormatException for text whose modified UTF-8 form is longer
            // than 65535 bytes.
            if (value != null) stream.writeUTF(value);
        }

        private static String readString(DataInputStream in) throws IOException {
            // The flag written by writeString decides between reading text and returning null, so
            // null survives a write and load round trip.
            return in.readBoolean() ? in.readUTF() : null;
        }
    }
}
