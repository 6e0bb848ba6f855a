/*
 * Runnable for the failure path of a track-info lookup; the toast uses Toast.LENGTH_LONG with the
 * outer activity as context.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio282866_TrackInfoErrorRunnable implements Runnable {
final Audio282866 outer;

Audio282866_TrackInfoErrorRunnable(Audio282866 owner)
  {
    this.outer = owner;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
