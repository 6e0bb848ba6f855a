package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282779$19 implements Runnable {
   final Audio282779 owner;


   Audio282779$19(Audio282779 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dismisses dialog 3. The 1 passed is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
