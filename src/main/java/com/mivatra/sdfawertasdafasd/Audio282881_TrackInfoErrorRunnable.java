/*
 * Failure path for a track-info lookup: closes dialog 3 and shows a long toast, leaving audio's
 * track-info fields as they were.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282881_TrackInfoErrorRunnable implements Runnable {
  final Audio282881 audio;

  Audio282881_TrackInfoErrorRunnable(Audio282881 activity) {
    audio = activity;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);

    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
