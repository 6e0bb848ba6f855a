/*
 * Closes dialog 3 on the activity, then shows unable_to_get_track_info as a long toast when a
 * track info lookup gives no result.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282824_TrackInfoErrorRunnable implements Runnable {
	final Audio282824 activity;
	
	Audio282824_TrackInfoErrorRunnable(Audio282824 activity){
		this.activity = activity;
	}
	
	@Override
  public void run() {
  	activity.removeDialog(3);	// waiting dialog
  	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
