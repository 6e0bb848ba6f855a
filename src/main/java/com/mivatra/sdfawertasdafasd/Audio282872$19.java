package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio282872$19
implements Runnable {
    final Audio282872 this$0;

    Audio282872$19(Audio282872 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
