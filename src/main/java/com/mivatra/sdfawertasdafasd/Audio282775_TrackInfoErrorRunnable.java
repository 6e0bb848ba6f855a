/*
 * Reports a failed track info lookup on an Audio282775 owner: dialog 3 is removed and a long toast
 * shows the unable_to_get_track_info string.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282775_TrackInfoErrorRunnable implements Runnable
{
    final Audio282775 outer;
    
    Audio282775_TrackInfoErrorRunnable(final Audio282775 outer)
    {
        this.outer = outer;
    }
    
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
