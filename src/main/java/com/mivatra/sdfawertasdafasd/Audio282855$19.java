package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282855$19 implements Runnable {
    
    final Audio282855 owner;

    Audio282855$19(Audio282855 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        
        owner.removeDialog(3);
        // Removes dialog 3 first; the duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
        .show();
    }
    
}
