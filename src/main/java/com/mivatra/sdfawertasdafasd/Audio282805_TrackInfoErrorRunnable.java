/*
 * Posted when the item's track info cannot be read. It ends the wait on progress dialog 3 with a
 * long toast.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282805_TrackInfoErrorRunnable implements Runnable {
    final Audio282805 activity;

    Audio282805_TrackInfoErrorRunnable(Audio282805 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure without showing dialog 2.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
