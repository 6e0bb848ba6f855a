/*
 * Failure path: dialog 3 is removed and a long toast is shown, with every track info field and
 * showingTrackInfo left unchanged.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282764_TrackInfoErrorRunnable implements Runnable {
   final Audio282764 audio;

   Audio282764_TrackInfoErrorRunnable(Audio282764 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
