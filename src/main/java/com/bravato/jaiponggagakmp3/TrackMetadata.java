/*
 * Reads the artist, album and year tags from a local audio file. read does this synchronously;
 * request does it on a new thread and routes the outcome to one of three callbacks run on the
 * activity's UI thread. read returns null only when all three tags are missing, so a file with
 * some tags yields an object whose other fields are null.
 */
package com.bravato.jaiponggagakmp3;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/** A track's tags, read with the platform's MediaMetadataRetriever. */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    private TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Null when the file has no tags; a RuntimeException when it can't be read. */
    static TrackMetadata read(String path) {
        // Released in finally, so native resources are freed whether reading succeeds, returns
        // null or throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path the retriever can't open throws IllegalArgumentException, and request turns
            // that RuntimeException into the failed callback.
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackMetadata(artist, album, year);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Reads the tags of file off the main thread, then runs on the screen's main thread: found with
     * the tags, noFile when there is no such file, failed when it can't be read.
     */
    static void request(final Activity screen, final File file, final TrackInfoCallback found,
                        final Runnable noFile, final Runnable failed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing path or a directory is reported as noFile before the retriever is
                // tried.
                if (!file.isFile()) {
                    screen.runOnUiThread(noFile);
                    return;
                }
                try {
                    // tags may be null, and the callback receives it unchanged.
                    final TrackMetadata tags = read(file.getPath());
                    screen.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            found.onTrackInfoReceived(tags);
                        }
                    });
                } catch (RuntimeException e) {
                    screen.runOnUiThread(failed);
                }
            }
        }).start();
    }
}
