/*
 * Failure path of a track info lookup on Audio282843. Only a dialog is removed and a toast shown,
 * and the owner's trackInfo fields keep their previous values.
 */
package com.mivatra.sdfawertasdafasd;

import android.widget.Toast;

final class Audio282843_TrackInfoErrorRunnable implements Runnable {

	final Audio282843 audio;

	Audio282843_TrackInfoErrorRunnable(Audio282843 audio282843) {

		audio = audio282843;
	}

	@Override
	public final void run() {

		// Removes the same dialog the success paths remove, then reports the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
