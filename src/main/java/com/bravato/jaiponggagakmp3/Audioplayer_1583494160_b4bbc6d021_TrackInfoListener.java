/*
 * Receives the metadata read for a tapped track and turns it into the activity's info dialog.
 * Title and path come from the track itself, artist, album and year from the metadata, and the
 * comment is always blank; once the fields are written into infoView, the loading indicator is
 * hidden and dialog 2 shown.
 */
package com.bravato.jaiponggagakmp3;

final class Audioplayer_1583494160_b4bbc6d021_TrackInfoListener implements TrackInfoCallback {

    final Audioplayer_1583494160_b4bbc6d021 owner;
    final AudioItem item;

    Audioplayer_1583494160_b4bbc6d021_TrackInfoListener(
            final Audioplayer_1583494160_b4bbc6d021 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackMetadata data) {
        // Dialog 3 is removed before dialog 2 is shown below.
        owner.removeDialog(3);
        // The pending track is cleared before any info field changes.
        Audioplayer_1583494160_b4bbc6d021.clearPendingTrack(owner);
        owner.infoTitle = item.title;
        // Without metadata the fields are blanked, so values from a previous track never remain.
        if (data != null) {
            owner.infoArtist = data.artist;
            owner.infoAlbum = data.album;
            owner.infoYear = data.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        // This runs only after every info field has been assigned.
        Audioplayer_1583494160_b4bbc6d021.updateTrackFields(owner);
        owner.trackInfoRequested = true;
        Audioplayer_1583494160_b4bbc6d021.dismissLoading(owner);
        owner.showDialog(2);
    }
}
