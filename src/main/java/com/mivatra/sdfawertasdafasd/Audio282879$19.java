package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282879$19 implements Runnable {
    final Audio282879 audio;

    Audio282879$19(Audio282879 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

}
