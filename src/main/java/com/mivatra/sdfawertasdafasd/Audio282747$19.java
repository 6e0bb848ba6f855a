package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282747$19
  implements Runnable
{
  Audio282747$19(Audio282747 paramMp3ify) { owner = paramMp3ify; }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio282747 owner;
}
