package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio282788 audio;


    /**
     * Creates a new TrackInfoFailedRunnable object.
     *
     * @param audio     The Audio282788 object.
     */
    TrackInfoFailedRunnable(final Audio282788 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the long toast reports that track info could not be fetched.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
