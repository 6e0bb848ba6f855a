/*
 * Failure path of a track info lookup on Audio282840. It holds only the owner, which also serves
 * as the Context for the long toast.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; no track info fields are changed.
 */
final class Audio282840_TrackInfoErrorRunnable implements Runnable {
    final com.mivatra.sdfawertasdafasd.Audio282840 owner;

    Audio282840_TrackInfoErrorRunnable(com.mivatra.sdfawertasdafasd.Audio282840 audio282840) {
        this.owner = audio282840;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
