/*
 * TrackMetadata.request calls this through the activity's runOnUiThread once the tags have been
 * read.
 */
package com.bravato.jaiponggagakmp3;

/** Takes a track's tags on the main thread; null when the file has none. */
interface TrackInfoCallback {
    void onTrackInfoReceived(TrackMetadata tags);
}
