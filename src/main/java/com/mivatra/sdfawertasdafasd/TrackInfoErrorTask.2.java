/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio282782 activity;

	TrackInfoErrorTask(Audio282782 audio) {
		super();
		activity = audio;
	}
	
    @Override
    public final void run() {
    	activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
