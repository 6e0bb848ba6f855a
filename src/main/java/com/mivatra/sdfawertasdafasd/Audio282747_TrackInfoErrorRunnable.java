/*
 * Failure path of a lookup: only dialog 3 is removed and a long toast is shown, and the owner's
 * track info fields are left unchanged.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282747_TrackInfoErrorRunnable
  implements Runnable
{
  Audio282747_TrackInfoErrorRunnable(Audio282747 paramMp3ify) { owner = paramMp3ify; }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio282747 owner;
}
