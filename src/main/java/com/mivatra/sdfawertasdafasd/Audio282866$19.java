package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio282866$19 implements Runnable {
final Audio282866 outer;

Audio282866$19(Audio282866 this$0)
  {
    this.outer = this$0;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // The literal 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
