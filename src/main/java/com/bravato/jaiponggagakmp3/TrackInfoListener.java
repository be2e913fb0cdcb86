/*
 * A metadata callback that fills the owner's info fields from the item and the received tags,
 * refreshes the info view and track grid, and then replaces dialog 3 with dialog 2.
 */
package com.bravato.jaiponggagakmp3;

/*------------------------------------------------------------------------ */
    final class TrackInfoListener
    implements TrackInfoCallback
{
  TrackInfoListener(final Audioplayer_1583494591_e1afeddbc7 owner,
                    final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(final TrackMetadata tags)
  {
    owner.removeDialog(3);
    owner.hideLoadingIndicator();
    owner.infoTitle = item.title;
    // Null tags reset artist, album and year to empty strings instead of keeping earlier values.
    // The comment field is cleared in both cases.
    if (tags != null)
    {
      owner.infoArtist = tags.artist;
      owner.infoAlbum = tags.album;
      owner.infoYear = tags.year;
    }
    else
    {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoComment = "";
    owner.infoDescription = item.description;
    owner.updateInfoView();
    // trackInfoReady is set before updateTrackGrid runs, so the grid refresh sees it as true.
    owner.trackInfoReady = true;
    owner.updateTrackGrid();
    owner.showDialog(2);
  }

  private final Audioplayer_1583494591_e1afeddbc7 owner;
  private final AudioItem item;
}
