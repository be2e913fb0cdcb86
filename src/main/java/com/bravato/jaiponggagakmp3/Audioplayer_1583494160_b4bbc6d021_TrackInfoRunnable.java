/*
 * Answers a track info request that yielded no metadata: it closes dialog 3, clears the pending
 * track and hides the loading indicator, then fills the info fields from the track's own title and
 * path and shows dialog 2.
 */
package com.bravato.jaiponggagakmp3;

final class Audioplayer_1583494160_b4bbc6d021_TrackInfoRunnable implements Runnable {

    final Audioplayer_1583494160_b4bbc6d021 owner;
    final AudioItem item;

    Audioplayer_1583494160_b4bbc6d021_TrackInfoRunnable(
            final Audioplayer_1583494160_b4bbc6d021 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path has no metadata: artist, album, year and comment are always blank.
        owner.removeDialog(3);
        Audioplayer_1583494160_b4bbc6d021.clearPendingTrack(owner);
        Audioplayer_1583494160_b4bbc6d021.dismissLoading(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        // The path shown is the item's own string, not the file path that getFileStreamPath
        // resolved.
        owner.infoPath = item.path;
        // Fields are refreshed before dialog 2 is shown.
        Audioplayer_1583494160_b4bbc6d021.updateTrackFields(owner);
        owner.trackInfoRequested = true;
        owner.showDialog(2);
    }
}
