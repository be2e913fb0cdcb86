/*
 * Loads the playlist file named by an item's path on a new background thread and reports back
 * through a Handler on the main looper, so listener calls always run on the main thread. Each call
 * uses a fresh PlaylistLoader. The outcome becomes a status code: 0 for success, -1 for a missing
 * file, and -3 for any other read or parse failure.
 */
package com.bravato.jaiponggagakmp3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the playlist file that a track of type playlist names, off the main thread, and answers on
 * the main thread.
 */
final class PlaylistFetcher {

    interface PlaylistListener {
        void onPlaylistLoaded(Playlist playlist);

        /** error: -1 when there is no such file, -3 when it can't be read. */
        void onLoadError(String itemType, int error);
    }

    private PlaylistFetcher() {
    }

    static void fetch(final Context context, final AudioItem item, final PlaylistListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
                int error = 0;
                try {
                    // FileNotFoundException must be caught before its parent IOException to yield
                    // -1 rather than -3.
                    loader.load(context, item.path);
                } catch (FileNotFoundException e) {
                    error = -1;
                } catch (IOException e) {
                    error = -3;
                }
                // Copied into a final local because the anonymous Runnable can capture only final
                // values.
                final int status = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 0) {
                            listener.onPlaylistLoaded(loader.getPlaylist(context));
                        } else {
                            listener.onLoadError(item.type, status);
                        }
                    }
                });
            }
        }).start();
    }
}
