/*
 * Handles a failed track info lookup; it touches none of the owner's track info fields or
 * showingTrackInfo, so those keep whatever values they had.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282731_TrackInfoErrorRunnable implements Runnable
{
   final Audio282731 audio;
   Audio282731_TrackInfoErrorRunnable(Audio282731 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is removed, and the failure is reported with a long toast; dialog 2 is not shown.
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
