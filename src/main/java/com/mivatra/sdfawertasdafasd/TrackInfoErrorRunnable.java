/*
 * Closes the progress dialog on the activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio282735 outer;

	TrackInfoErrorRunnable(final Audio282735 aOuter) {
		outer = aOuter;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}

}
