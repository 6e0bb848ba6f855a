/*
 * Failure path for a track-info lookup: it removes dialog 3 on the owner and then shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282815_TrackInfoErrorRunnable implements Runnable
    {
        final Audio282815 owner;

        @Override
        public final void run()
        {
            // Dialog 3 is removed before the toast appears.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio282815_TrackInfoErrorRunnable(Audio282815 audio282815)
        {
            owner = audio282815;
        }
    }
