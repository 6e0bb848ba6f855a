/*
 * Failure runnable for a track info lookup on Audio282845 that holds only the activity. Running it
 * leaves the trackInfo fields untouched and does not open the info dialog.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

// shows an error message
final class Audio282845_TrackInfoErrorRunnable implements Runnable {
	
	final Audio282845 owner;
	
	Audio282845_TrackInfoErrorRunnable(Audio282845 activity) {
		owner = activity;
	}
	    
    @Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay on screen behind the error message.
		owner.removeDialog(3);
		// show error message
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
