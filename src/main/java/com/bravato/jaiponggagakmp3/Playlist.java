/*
 * Holds an immutable playlist and two ways to produce one. PlaylistLoader reads or writes it as a
 * UTF-8 JSON object with the playlist fields and a "tracks" array. PlaylistBuilder assembles it
 * from parallel arrays of track data. Both keep progress in a volatile state that another thread
 * may set to CANCELLED, and their private setState never overwrites CANCELLED, so a cancel stays
 * visible after the work ends. The loader's timestamp is the file's last-modified time, read after
 * each successful load or save.
 */
package com.bravato.jaiponggagakmp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. A playlist file in the app's files folder holds it as JSON; the time
 * the file was saved is its timestamp.
 */
public class Playlist {
    final String id;
    final String title;
    final String creator;
    final String image;
    final String annotation;
    final String info;
    /**
     * The constructor wraps this list as unmodifiable. The loader passes a fresh list and the
     * builder passes a copy, so later adds to a builder never reach a playlist it already built.
     */
    final List<AudioItem> tracks;

    private Playlist(String id, String title, String creator, String image, String annotation,
                     String info, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.creator = creator;
        this.image = image;
        this.annotation = annotation;
        this.info = info;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Loads a playlist file (no-argument constructor) or saves a playlist to one. The state is
     * set to CANCELLED from another thread to cancel a load.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set on another thread is seen by the working thread and by the
         * is... checks.
         */
        volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Null until a load succeeds, unless it is given to the saving constructor. save reads its
         * fields, so a loader made with no arguments must load before it can save.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be
         * read as a playlist.
         */
        void load(Context context, String filename) throws IOException {
            // RUNNING is set before the file is opened, so a watcher sees the load as started even
            // if opening fails. A cancel made earlier keeps the state at CANCELLED.
            setState(LoadState.RUNNING);
            try {
                InputStream in = context.openFileInput(filename);
                // The whole file is buffered as bytes and decoded only once at the end. A
                // multi-byte UTF-8 character split across two 8192-byte reads therefore still
                // decodes correctly.
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    // Closed in finally so the file handle is released even when a read throws.
                    in.close();
                }
                // Malformed text throws JSONException here, and so does a missing or non-array
                // "tracks" key on the next line; both become IOException below.
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Because of the null fallback, a key that is absent comes back as null rather
                    // than as an empty string.
                    tracks.add(new AudioItem(item.optString("path", null),
                            item.optString("title", null),
                            item.optString("description", null),
                            item.optString("type", null)));
                }
                playlist = new Playlist(json.optString("id", null), json.optString("title", null),
                        json.optString("creator", null), json.optString("image", null),
                        json.optString("annotation", null), json.optString("info", null), tracks);
                // Read only after the playlist is built, so a file that fails to parse leaves the
                // previous timestamp as it was.
                timestamp = context.getFileStreamPath(filename).lastModified();
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    // With org.json, putting a null value leaves the key out. Null fields are
                    // therefore not written, and load's null fallback gives them back as null.
                    items.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id)
                        .put("title", playlist.title).put("creator", playlist.creator)
                        .put("image", playlist.image).put("annotation", playlist.annotation)
                        .put("info", playlist.info).put("tracks", items);
                // MODE_PRIVATE replaces any existing file of that name rather than appending to
                // it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Encoded as UTF-8 to match how load decodes the file.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Taken after close so the stored time reflects this write.
                timestamp = context.getFileStreamPath(filename).lastModified();
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /** A cancel set from another thread stays. */
        private void setState(LoadState newState) {
            // Once the state is CANCELLED, later RUNNING, DONE or FAILED calls are ignored. For
            // example, if a cancel arrives during save, the write still finishes but DONE is
            // dropped, so isCancelled stays true.
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Builds a playlist from an id and title, the other properties and the tracks added. cancel may
     * be called from another thread; adding stops at the next track.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String title;
        String creator;
        String image;
        String annotation;
        String info;
        /**
         * Collects tracks across addTracks calls. build copies this list, so one builder can build
         * several times and the results don't share a list.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Uses the loader's states, but only PENDING, RUNNING, DONE and CANCELLED are ever set
         * here.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track a file, with the title, description and track type at its index. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] trackTypes) {
            setState(PlaylistLoader.LoadState.RUNNING);
            // The cancel check runs before each index, so a cancel from another thread stops
            // adding at the next track and keeps the tracks already added. The four arrays are
            // read at the same index, so the other three must be at least as long as files. For
            // example, 3 files with 2 titles add two tracks and then throw
            // ArrayIndexOutOfBoundsException at index 2.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            // build does not look at the state, so a cancelled builder still returns the tracks
            // added before the cancel.
            Playlist playlist = new Playlist(id, title, creator, image, annotation, info,
                    new ArrayList<AudioItem>(tracks));
            setState(PlaylistLoader.LoadState.DONE);
            return playlist;
        }

        /**
         * Writes CANCELLED directly, because setState would refuse nothing but is not used for
         * this; this is the only way into that state.
         */
        void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        private void setState(PlaylistLoader.LoadState newState) {
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = newState;
            }
        }
    }
}
