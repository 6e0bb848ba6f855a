package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282885$19 implements Runnable {
    final Audio282885 outer;


    Audio282885$19(Audio282885 paramPlaylistSelector) {
        this.outer = paramPlaylistSelector;
    }

    @Override
    final public void run() {
        outer.removeDialog(3);
        // The activity serves as the context. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, 1).show();
    }
}
