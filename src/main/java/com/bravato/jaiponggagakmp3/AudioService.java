/*
 * Gives playlist code two static hooks taking the Playlist just loaded or expanded; both bodies
 * are empty, so the calls have no effect.
 */
package com.bravato.jaiponggagakmp3;

/**
 * Stand-in for the audio player, which is not part of this code: it holds only the two hooks that
 * the PlaylistManagers call, and a player would take the playlist from them.
 */
public class AudioService {

    static void onPlaylistLoaded(Playlist playlist) {
        // the player is not part of this code
    }

    static void onPlaylistExpanded(Playlist playlist) {
        // the player is not part of this code
    }
}
