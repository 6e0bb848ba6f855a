/*
 * Failure path of a track-info lookup for an Audio282872 activity, shown as
 * R.string.unable_to_get_track_info with the activity as context.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio282872_TrackInfoErrorRunnable
implements Runnable {
    final Audio282872 owner;

    Audio282872_TrackInfoErrorRunnable(Audio282872 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
