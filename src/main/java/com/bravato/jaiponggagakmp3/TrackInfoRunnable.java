/*
 * A Runnable that shows track info without metadata. It uses only the item's title and
 * description, clears the other info fields, and then replaces dialog 3 with dialog 2.
 */
package com.bravato.jaiponggagakmp3;

/*------------------------------------------------------------------------ */
     final class TrackInfoRunnable
     implements Runnable
{
  TrackInfoRunnable(final Audioplayer_1583494591_e1afeddbc7 owner,
                    final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.hideLoadingIndicator();
    // Unlike TrackInfoListener, this calls updateTrackGrid before trackInfoReady is set to true.
    owner.updateTrackGrid();
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoComment = "";
    owner.infoDescription = item.description;
    owner.updateInfoView();
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }

  private final Audioplayer_1583494591_e1afeddbc7 owner;
  private final AudioItem item;
}
