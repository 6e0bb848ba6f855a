package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282881$19 implements Runnable {
  final Audio282881 audio;

  Audio282881$19(Audio282881 activity) {
    audio = activity;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);

    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
