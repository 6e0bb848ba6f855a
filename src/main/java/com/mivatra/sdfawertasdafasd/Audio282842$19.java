package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282842$19 implements Runnable {
    final Audio282842 audio;
    
    Audio282842$19(Audio282842 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
