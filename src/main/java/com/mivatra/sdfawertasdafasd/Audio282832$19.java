package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282832$19 implements Runnable {
    final Audio282832 owner;

    Audio282832$19(Audio282832 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The dialog is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
