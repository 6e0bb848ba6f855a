/*
 * Failure runnable for a track info lookup on Audio282847, bound to one activity. It shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282847_TrackInfoErrorRunnable implements Runnable {

	private final Audio282847 audio;

	Audio282847_TrackInfoErrorRunnable(Audio282847 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows only a toast. The track info dialog is not opened on this
		// path.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
