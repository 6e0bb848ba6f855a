/*
 * Ends a track info request that produced nothing: dialog 3 goes away and unable_to_get_track_info
 * shows as a long toast on the owner.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282832_TrackInfoErrorRunnable implements Runnable {
    final Audio282832 owner;

    Audio282832_TrackInfoErrorRunnable(Audio282832 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The dialog is removed before the toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
