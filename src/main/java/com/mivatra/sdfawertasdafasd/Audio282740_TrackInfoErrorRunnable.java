/*
 * Handles a failed lookup without touching any track info field or showingTrackInfo, and the toast
 * uses the long duration.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282740_TrackInfoErrorRunnable implements Runnable {
	private final Audio282740 audio;
	
	Audio282740_TrackInfoErrorRunnable(final Audio282740 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3, then reports the failure in a toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
