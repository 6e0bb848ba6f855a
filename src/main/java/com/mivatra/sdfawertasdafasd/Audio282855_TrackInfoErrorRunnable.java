/*
 * Failure runnable for a track info lookup on Audio282855. It closes dialog id 3 and shows a long
 * toast, and never touches the trackInfo fields.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282855_TrackInfoErrorRunnable implements Runnable {
    
    final Audio282855 owner;

    Audio282855_TrackInfoErrorRunnable(Audio282855 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        
        owner.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
    }
    
}
