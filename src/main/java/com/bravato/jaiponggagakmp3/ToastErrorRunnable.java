/*
 * A Runnable that removes the owner's dialog 3 and then shows a long toast using the
 * unable_to_get_track_info string, with the owner as its context.
 */
package com.bravato.jaiponggagakmp3;

import android.widget.Toast;

/*------------------------------------------------------------------------ */
     final class ToastErrorRunnable
       implements Runnable
{
  ToastErrorRunnable(final Audioplayer_1583494591_e1afeddbc7 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }

  private final Audioplayer_1583494591_e1afeddbc7 owner;
}
