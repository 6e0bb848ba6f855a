/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio282856 activity;
	
	TrackInfoErrorRunnable(Audio282856 activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		
		Audio282856 audio = activity;
		
		// remove progress indicator if any
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
