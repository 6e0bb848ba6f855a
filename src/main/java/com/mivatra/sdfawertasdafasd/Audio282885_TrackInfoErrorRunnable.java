/*
 * Failure path for a track-info lookup: dialog 3 is closed and a long toast reports the failure,
 * while outer's track-info fields and dialog 2 stay untouched.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282885_TrackInfoErrorRunnable implements Runnable {
    final Audio282885 outer;


    Audio282885_TrackInfoErrorRunnable(Audio282885 outer) {
        this.outer = outer;
    }

    @Override
    final public void run() {
        outer.removeDialog(3);
        // The activity serves as the context.
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
