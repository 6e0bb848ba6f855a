/*
 * Handles a failed track info lookup for an Audio282770 owner by removing dialog 3 and telling the
 * user, in a long toast, that no track info could be fetched.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282770_TrackInfoErrorRunnable implements Runnable {

    final Audio282770 owner;

    Audio282770_TrackInfoErrorRunnable(Audio282770 audio282770)
    {
        super();
        owner = audio282770;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // This dismisses dialog 3 and shows a long toast.
        Toast.makeText(owner, com.mivatra.sdfawertasdafasd.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
