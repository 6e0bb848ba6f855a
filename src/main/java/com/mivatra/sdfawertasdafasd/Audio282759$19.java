package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message instead of track info.
 */
final class Audio282759$19 implements Runnable {
    final Audio282759 owner;

    Audio282759$19(final Audio282759 audio) {
        owner = audio;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
