/*
 * Runnable that removes the activity's dialog 3 and tells the user, with a long toast, that the
 * track info could not be fetched.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio282767 activity;

    UnableToGetTrackInfoRunnable(Audio282767 audio282767)
    {
        activity = audio282767;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
