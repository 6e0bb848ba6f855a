/*
 * Reports a failed track info lookup on an Audio282779 owner by removing dialog 3 and showing the
 * unable_to_get_track_info text as a long toast.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282779_TrackInfoErrorRunnable implements Runnable {
   final Audio282779 owner;


   Audio282779_TrackInfoErrorRunnable(Audio282779 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dismisses dialog 3.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
