package com.bravato.jaiponggagakmp3;

/*------------------------------------------------------------------------ */
    final class PlaylistLoadListener
    implements PlaylistFetcher.PlaylistListener
{
  PlaylistLoadListener(final Audioplayer_1583494591_e1afeddbc7 owner,
                       final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onPlaylistLoaded(final Playlist playlist)
  {
    owner.onPlaylistLoaded(item, playlist);
  }

  @Override
  public final void onLoadError(final String itemType,
                                final int error)
  {
    // Only codes -3 and -1 keep the item's type. Any other error is dropped and failedItemType
    // keeps its earlier value.
    if (error == -3 || error == -1)
      owner.failedItemType = itemType;
  }

  private final Audioplayer_1583494591_e1afeddbc7 owner;
  private final AudioItem item;
}
