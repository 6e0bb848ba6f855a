package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282764$19 implements Runnable {
   final Audio282764 audio;

   Audio282764$19(Audio282764 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // The duration 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
