package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282834$19 implements Runnable {
    final Audio282834 this$0;
    
    Audio282834$19(Audio282834 audioActivity) {
        this.this$0 = audioActivity;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay on
        // screen behind the message.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
