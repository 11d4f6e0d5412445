/*
 * Holds a playlist's text fields and an ordered track list, with two ways to fill them.
 * PlaylistBuilder appends tracks from parallel arrays under a PENDING, RUNNING, BUILT or CANCELLED
 * state that another thread may cancel. PlaylistFile reads and writes a fixed binary layout
 * through Data streams. Both end as plain Playlist copies through the copy constructor, which
 * shares the Track objects, whose fields are final, instead of copying them.
 */
package com.privinor.ostonepiece;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist and its tracks. PlaylistBuilder expands one from string arrays; PlaylistFile saves
 * one to, and loads one from, a file of the app.
 */
public class Playlist {

    /**
     * Empty strings rather than null, because writeUTF throws on null and write sends every field
     * as it is.
     */
    public String id = "";
    public String kind = "";
    public String name = "";
    public String label = "";
    public String description = "";
    public String sourceFile = "";
    public final ArrayList<Track> tracks = new ArrayList<>();

    Playlist() {
    }

    Playlist(Playlist source) {
        id = source.id;
        kind = source.kind;
        name = source.name;
        label = source.label;
        description = source.description;
        sourceFile = source.sourceFile;
        tracks.addAll(source.tracks);
    }

    /**
     * The file already holds the whole playlist, so the context is not needed to read it.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file);
    }

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Builds a playlist with one track per index of the given arrays. cancel() may come from
     * another thread; the build then stops before its next track.
     */
    public static class PlaylistBuilder extends Playlist {

        public enum ExpanderState {PENDING, RUNNING, BUILT, CANCELLED}

        public volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistBuilder(String id, String kind) {
            this.id = id;
            this.kind = kind;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /**
         * True only when a cancel stopped the build before its end.
         */
        public boolean isFinished() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * May be called again to append more tracks: a second call on a BUILT builder adds its
         * tracks and stays BUILT. titles, descriptions and types must be at least as long as
         * files, or the loop throws ArrayIndexOutOfBoundsException.
         */
        public PlaylistBuilder build(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            // Only RUNNING becomes BUILT, so a cancel during the loop stays CANCELLED and keeps
            // the tracks added before it.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.BUILT;
            }
            return this;
        }

        public Playlist create() {
            return new Playlist(this);
        }
    }

    /**
     * A playlist as stored in a file of the app: the time it was saved, its fields, then its
     * tracks.
     */
    public static class PlaylistFile extends Playlist {

        public enum FileState {NONE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR}

        /**
         * Volatile so another thread can set it while load runs; load moves LOADING to LOADED only
         * if the state was not changed in between.
         */
        public volatile FileState state = FileState.NONE;
        public long savedTime;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            super(playlist);
        }

        /**
         * True only when a cancel stopped the load before its end.
         */
        public boolean isFinished() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the app has no file of that name, and another
         * IOException when the file is not a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            // Reads fields in exactly the order write puts them: the time, six strings, the track
            // count, then four strings per track. A short file ends in EOFException, and any
            // exception leaves the state at LOADING.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                savedTime = in.readLong();
                id = in.readUTF();
                kind = in.readUTF();
                name = in.readUTF();
                label = in.readUTF();
                description = in.readUTF();
                sourceFile = in.readUTF();
                // Tracks are appended to any already in the list, and a zero or negative count
                // adds none.
                for (int count = in.readInt(); count > 0; count--) {
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            }
            if (state == FileState.LOADING) {
                state = FileState.LOADED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            // savedTime is set to now on every write, before it goes out, so the object and the
            // stream agree. The caller owns the stream and must flush or close it; writeUTF throws
            // UTFDataFormatException for a string over 65535 encoded bytes.
            savedTime = System.currentTimeMillis();
            out.writeLong(savedTime);
            out.writeUTF(id);
            out.writeUTF(kind);
            out.writeUTF(name);
            out.writeUTF(label);
            out.writeUTF(description);
            out.writeUTF(sourceFile);
            out.writeInt(tracks.size());
            for (Track track : tracks) {
                out.writeUTF(track.file);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.type);
            }
        }
    }
}
