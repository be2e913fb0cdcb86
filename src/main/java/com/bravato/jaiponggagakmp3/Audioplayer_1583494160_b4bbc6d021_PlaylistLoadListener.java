/*
 * Carries the activity and the tapped track into PlaylistFetcher's callback: a loaded playlist
 * goes to the activity's applyPlaylistData, and an error only updates failedItemType, leaving the
 * loading indicator as it is.
 */
package com.bravato.jaiponggagakmp3;

final class Audioplayer_1583494160_b4bbc6d021_PlaylistLoadListener
        implements PlaylistFetcher.PlaylistListener {

    /**
     * Both fields are fixed at construction, one listener per tap.
     */
    final Audioplayer_1583494160_b4bbc6d021 owner;
    final AudioItem item;

    Audioplayer_1583494160_b4bbc6d021_PlaylistLoadListener(
            final Audioplayer_1583494160_b4bbc6d021 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistLoaded(Playlist data) {
        // All successful results are delegated to the owner's applyPlaylistData.
        Audioplayer_1583494160_b4bbc6d021.applyPlaylistData(owner, item, data);
    }

    @Override
    public final void onLoadError(String itemType, int status) {
        // Only these two error codes record the failing item
        if (status == -3 || status == -1) {
            owner.failedItemType = itemType;
        }
    }
}
