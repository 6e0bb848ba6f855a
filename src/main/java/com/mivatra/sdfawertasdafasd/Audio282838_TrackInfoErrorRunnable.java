/*
 * Reports a failed track info lookup for one Audio282838 instance. The activity is fixed by the
 * constructor, is the toast's Context, and none of its track info fields are touched.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282838_TrackInfoErrorRunnable implements Runnable
{
  final Audio282838 activity;

  Audio282838_TrackInfoErrorRunnable(final Audio282838 activity)
  { this.activity = activity; }

  /**
   * Removes dialog 3 and reports the failure with a long toast.
   */
  @Override
  public final void run()
  { activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
