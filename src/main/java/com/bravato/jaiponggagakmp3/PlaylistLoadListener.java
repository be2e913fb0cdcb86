package com.bravato.jaiponggagakmp3;

/*------------------------------------------------------------------------ */
    final class PlaylistLoadListener
    implements PlaylistFetcher.PlaylistListener
{
  PlaylistLoadListener(final Audioplayer_1583494591_e1afeddbc7 owner,
                       final AudioItem runnableAudio)
  {
    this.owner = owner;
    this.item = runnableAudio;
  }

  @Override
  public final void onPlaylistLoaded(final Playlist playlist)
  {
    owner.onPlaylistLoaded(item, playlist);
  }

  @Override
  public final void onLoadError(final String message,
                                final int error)
  {
    // Only codes -3 and -1 keep their message. Any other error is dropped and lastErrorMessage
    // keeps its earlier value.
    if (error == -3 || error == -1)
      owner.lastErrorMessage = message;
  }

  private final Audioplayer_1583494591_e1afeddbc7 owner;
  private final AudioItem item;
}
