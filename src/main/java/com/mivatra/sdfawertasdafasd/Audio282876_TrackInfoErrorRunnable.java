/*
 * Failure path for a track-info lookup: it closes dialog 3 and shows a long toast with the owner
 * as context, leaving the track-info fields untouched.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282876_TrackInfoErrorRunnable implements Runnable
{
    final Audio282876 owner;
    
    Audio282876_TrackInfoErrorRunnable(final Audio282876 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
