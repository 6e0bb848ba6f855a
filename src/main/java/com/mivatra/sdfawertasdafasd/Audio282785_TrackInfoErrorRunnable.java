/*
 * Tells the user that a track info lookup failed on an Audio282785 owner: dialog 3 goes away and
 * the unable_to_get_track_info string is shown as a long toast.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282785_TrackInfoErrorRunnable implements Runnable {
    final Audio282785 owner;

    Audio282785_TrackInfoErrorRunnable(Audio282785 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the failure toast is shown.
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
