/*
 * Failure path for a track-info lookup: dialog 3 is closed and a long toast reports it, while
 * audio's track-info fields and dialog 2 are not touched.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282879_TrackInfoErrorRunnable implements Runnable {
    final Audio282879 audio;

    Audio282879_TrackInfoErrorRunnable(Audio282879 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
