/*
 * Runs when track info cannot be obtained: it discards progress dialog 3 and shows a long toast
 * with the unable_to_get_track_info message. It holds only the activity.
 */
package com.bravato.jaiponggagakmp3;

import android.widget.Toast;

final class Audioplayer_1583494160_b4bbc6d021_ToastErrorRunnable implements Runnable {

    final Audioplayer_1583494160_b4bbc6d021 owner;

    Audioplayer_1583494160_b4bbc6d021_ToastErrorRunnable(final Audioplayer_1583494160_b4bbc6d021 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // On failure only dialog 3 is removed. No info fields change and dialog 2 is not shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
