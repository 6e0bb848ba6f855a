/*
 * Removes dialog 3 from the owning activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio282818 owner;

    TrackInfoErrorRunnable(Audio282818 ownerActivity) {
        owner = ownerActivity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
