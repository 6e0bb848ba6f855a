/*
 * Unlike the success paths, no track info field or showingTrackInfo is changed, and dialog 2 is
 * never opened.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message instead of track info.
 */
final class Audio282759_TrackInfoErrorRunnable implements Runnable {
    final Audio282759 owner;

    Audio282759_TrackInfoErrorRunnable(final Audio282759 audio) {
        owner = audio;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
