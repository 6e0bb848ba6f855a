/*
 * Posted when a track-info fetch fails: it closes the owner's dialog 3 and shows a long toast
 * saying the track info could not be obtained.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282834_TrackInfoErrorRunnable implements Runnable {
    final Audio282834 owner;
    
    Audio282834_TrackInfoErrorRunnable(Audio282834 audioActivity) {
        this.owner = audioActivity;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay on screen behind the message.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
